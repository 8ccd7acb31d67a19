/*
 * Steps through an IndexedCollection from index 0 upward using its get and size.
 */
package app.iterators

internal class IndexedIterator<T>(private val receiver: IndexedCollection<T>) : Iterator<T> {

    private var index = 0

    /**
     * size() is read again on every call, so the bound follows the current size.
     */
    override fun hasNext(): Boolean = index < receiver.size()

    override fun next(): T {
        return receiver.get(index++)
    }
}
