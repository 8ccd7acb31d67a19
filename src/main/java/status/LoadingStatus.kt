package status

/** A one-shot value handed to the screen through LiveData. */
open class LoadingStatus<T>(val value: T)
