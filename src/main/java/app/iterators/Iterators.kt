/*
 * Lets for loops run over an IndexedCollection by returning a fresh IndexedIterator.
 */
package app.iterators

operator fun <T> IndexedCollection<T>.iterator(): Iterator<T> {
    return IndexedIterator(this)
}
