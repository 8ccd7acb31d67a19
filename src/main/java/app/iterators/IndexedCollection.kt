/*
 * Declares only a size and access by position, so any implementation can be read by index.
 */
package app.iterators

/**
 * A collection read by position; a for loop walks it through [iterator].
 */
interface IndexedCollection<T> {

    fun size(): Int

    fun get(index: Int): T
}
