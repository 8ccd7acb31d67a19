package app.imageload.transition

import coil.request.ImageResult

/**
 * A basic transition interface.
 */
interface Transition {

    /**
     * Transition the current [Target]'s drawable with the [ImageResult]'s drawable.
     */
    fun transition()

    /**
     * Create a [Transition] using the [target] and [result].
     */
    fun interface TransitionFactory {
        fun create(target: Target, result: ImageResult): Transition

        companion object {
            @JvmField
            val DEFAULT: TransitionFactory = DeliverTransition.DeliverTransitionFactory()
        }
    }
}
