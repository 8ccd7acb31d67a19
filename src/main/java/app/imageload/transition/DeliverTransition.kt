package app.imageload.transition

import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult

/**
 * A [Transition] that just passes [Drawable] to Target
 *
 * @param target
 *        The [Target] to animate.
 * @param result
 *        The [ImageResult] containing the drawable to animate to.
 */
class DeliverTransition(private val target: Target, private val result: ImageResult) : Transition {

    override fun transition() {
        // The result drawable goes to onSuccess or onError to match the result type, unanimated.
        when (result) {
            is SuccessResult -> target.onSuccess(result.drawable)
            is ErrorResult -> target.onError(result.drawable)
        }
    }

    class DeliverTransitionFactory : Transition.TransitionFactory {
        override fun create(target: Target, result: ImageResult): Transition {
            return DeliverTransition(target, result)
        }

        /**
         * All instances behave alike, so any two compare equal and share the class hash.
         */
        override fun equals(other: Any?): Boolean {
            return other is DeliverTransitionFactory
        }

        override fun hashCode(): Int {
            return DeliverTransitionFactory::class.hashCode()
        }
    }
}
