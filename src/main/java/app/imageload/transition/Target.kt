package app.imageload.transition

import android.graphics.drawable.Drawable
import app.imageload.target.ImageTarget

/**
 * An [ImageTarget] whose current drawable a [Transition] can read.
 */
interface Target : ImageTarget {

	/** The current drawable. */
	val drawable: Drawable?
}
