package app.imageload.transition

import android.graphics.drawable.Drawable
import coil.target.Target as ImageTarget

/**
 * An [ImageTarget] whose current drawable a [Transition] can read.
 */
interface Target : ImageTarget {

	/** The current drawable. */
	val drawable: Drawable?
}
