/*
 * Drives CrossfadeTransition's factory with error and success results, then checks which
 * transition it picks and what reaches the target. RecordingTarget keeps the last drawable passed
 * to onSuccess or onError, so each transition() call can be checked afterwards. Its drawable
 * property is the image already shown, which a crossfade starts from. The second test checks that
 * factories compare by both constructor arguments, that the no-argument factory equals one built
 * with 100 and false, and that a zero duration is refused.
 */
package app.imageload.transition

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import coil.decode.DataSource
import coil.drawable.CrossfadeDrawable
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrossfadeTransitionTest {
  private class RecordingTarget(override val drawable: Drawable?) : Target {
    var success: Drawable? = null
    var error: Drawable? = null
    override fun onSuccess(result: Drawable) { success = result }
    override fun onError(error: Drawable?) { this.error = error }
  }

  private val request = ImageRequest.Builder(RuntimeEnvironment.getApplication()).data("https://img.test/1").build()
  private val image = ColorDrawable(Color.RED)
  private val current = ColorDrawable(Color.BLUE)

  @Test
  fun onlyFreshSuccessesCrossfade() {
    val factory = CrossfadeTransition.CrossfadeTransitionFactory()
    val target = RecordingTarget(current)

    // An error result is handed straight to onError with no fade.
    val error = factory.create(target, ErrorResult(image, request, IllegalStateException("404")))
    assertTrue(error is DeliverTransition)
    error.transition()
    assertSame(image, target.error)

    // A result from the memory cache is delivered as it is, without a fade.
    val cached = factory.create(target, SuccessResult(image, request, DataSource.MEMORY_CACHE))
    assertTrue(cached is DeliverTransition)
    cached.transition()
    assertSame(image, target.success)

    // A network result wraps the target's current drawable and the new image in a
    // CrossfadeDrawable that lasts the factory's default of 100 ms.
    val fresh = factory.create(target, SuccessResult(image, request, DataSource.NETWORK))
    assertTrue(fresh is CrossfadeTransition)
    fresh.transition()
    val fade = target.success as CrossfadeDrawable
    assertSame(current, fade.start)
    assertSame(image, fade.end)
    assertEquals(100, fade.durationMillis)
    assertTrue(fade.fadeStart)

    // a placeholder from the memory cache is not faded out
    factory.create(target, SuccessResult(image, request, DataSource.DISK, isPlaceholderCached = true)).transition()
    // The DISK result still yields a CrossfadeDrawable, but its fadeStart flag is false, unlike
    // the network case above.
    assertFalse((target.success as CrossfadeDrawable).fadeStart)
  }

  @Test
  fun factoriesWithEqualFieldsAreEqual() {
    val factory = CrossfadeTransition.CrossfadeTransitionFactory()
    // The default factory equals and hashes like one built with 100 and false, so equality covers
    // both fields.
    assertEquals(CrossfadeTransition.CrossfadeTransitionFactory(100, false), factory)
    assertEquals(CrossfadeTransition.CrossfadeTransitionFactory(100, false).hashCode(), factory.hashCode())
    // Changing either argument on its own breaks equality.
    assertNotEquals(CrossfadeTransition.CrossfadeTransitionFactory(200, false), factory)
    assertNotEquals(CrossfadeTransition.CrossfadeTransitionFactory(100, true), factory)
    assertEquals(DeliverTransition.DeliverTransitionFactory(), Transition.TransitionFactory.DEFAULT)
    // The zero duration is rejected when the factory is built, before any transition runs.
    assertThrows(IllegalArgumentException::class.java) { CrossfadeTransition.CrossfadeTransitionFactory(0) }
  }
}
