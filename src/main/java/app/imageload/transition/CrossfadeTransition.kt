package app.imageload.transition

import coil.drawable.CrossfadeDrawable
import coil.decode.DataSource
import coil.request.ErrorResult
import coil.request.ImageResult
import coil.request.SuccessResult

/**
 * A [Transition] that cross-fades the [target]'s current drawable with the [result]'s drawable.
 *
 * @param target The [Target] to animate.
 * @param result The [ImageResult] containing the drawable to animate to.
 * @param durationMillis The duration of the crossfade animation in milliseconds.
 * @param preferExactIntrinsicSize Prefer an exact memory size matching the loaded image intrinsic size when not set.
 *
 */
class CrossfadeTransition(
    private val target: Target,
    private val result: ImageResult,
    val durationMillis: Int,
    val preferExactIntrinsicSize: Boolean
) : Transition {

    /**
     * Checked here as well as in the factory, since this class can also be built directly.
     */
    init {
        require(durationMillis > 0) { "durationMillis must be > 0." }
    }

    override fun transition() {
        // fadeStart is false only for a SuccessResult whose isPlaceholderCached is true; error
        // results always fade the start drawable.
        val transitionDrawable = CrossfadeDrawable(
            start = target.drawable,
            end = result.drawable,
            scale = result.request.scale,
            durationMillis = durationMillis,
            fadeStart = !(result is SuccessResult && result.isPlaceholderCached),
            preferExactIntrinsicSize = preferExactIntrinsicSize
        )
        // Only SuccessResult and ErrorResult reach the target.
        when (result) {
            is SuccessResult -> target.onSuccess(transitionDrawable)
            is ErrorResult -> target.onError(transitionDrawable)
        }
    }

    /**
     * A [Transition.TransitionFactory] that creates [CrossfadeTransition]s.
     *
     */
    class CrossfadeTransitionFactory(
        private val durationMillis: Int = 100,
        private val preferExactIntrinsicSize: Boolean = false
    ) : Transition.TransitionFactory {

        init {
            require(durationMillis > 0) { "durationMillis must be > 0." }
        }

        override fun create(target: Target, result: ImageResult): Transition {
            return when {
                // Non-success results skip the crossfade and use the default factory.
                result !is SuccessResult -> Transition.TransitionFactory.DEFAULT.create(target, result)
                // Memory-cache hits are delivered directly, with no crossfade.
                result.dataSource == DataSource.MEMORY_CACHE -> Transition.TransitionFactory.DEFAULT.create(target, result)
                else -> CrossfadeTransition(target, result, durationMillis, preferExactIntrinsicSize)
            }
        }

        override fun equals(other: Any?): Boolean {
            return this === other ||
                other is CrossfadeTransitionFactory &&
                durationMillis == other.durationMillis &&
                preferExactIntrinsicSize == other.preferExactIntrinsicSize
        }

        /**
         * Uses the same two fields as equals, so equal factories hash alike.
         */
        override fun hashCode(): Int {
            return durationMillis * 31 + preferExactIntrinsicSize.hashCode()
        }
    }
}
