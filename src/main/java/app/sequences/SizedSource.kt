package app.sequences

/**
 * Exposes an element count as a property, apart from the sequence.
 */
interface SizedSource<T> {

    val count: Int

    /**
     * Create Kotlin Sequence
     */
    fun sequence(): Sequence<T>
}
