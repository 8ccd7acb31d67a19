/*
 * Holds a button step. evaluate asks the sheet to show the buttons. The parcel carries each
 * button's label, value and used flag after the base step and key, so used marks survive a round
 * trip.
 */
package com.aldevex.chat.on_boarding.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonElement
import onboarding.ActionSheetController

/** A step answered by choosing one of its buttons; the button's value is the answer. */
class OnBoardingButtons(step: String?, key: String?, val buttons: List<Button>?) :
    OnBoardingAction(ActionType.BUTTON, step, key) {

    class Button(val label: String, val value: String) {
        /** Set once the button was chosen, so it is not offered twice. */
        var used = false

        fun reset() {
            used = false
        }
    }

    override fun evaluate(value: JsonElement?, sheet: ActionSheetController?) {
        // Nothing is shown when there is no sheet.
        sheet?.showButtons(this, value, true)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // A null list is written with size 0, so it reads back as an empty list rather than null.
        val list = buttons.orEmpty()
        dest.writeInt(list.size)
        for (button in list) {
            dest.writeString(button.label)
            dest.writeString(button.value)
            dest.writeInt(if (button.used) 1 else 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnBoardingButtons> {
            override fun createFromParcel(source: Parcel): OnBoardingButtons {
                val step = source.readString()
                val key = source.readString()
                // The count written first sizes the list, and each button reads its label, value
                // and flag in the order they were written.
                val buttons = List(source.readInt()) {
                    Button(source.readString() ?: "", source.readString() ?: "").apply { used = source.readInt() == 1 }
                }
                return OnBoardingButtons(step, key, buttons)
            }

            override fun newArray(size: Int): Array<OnBoardingButtons?> = arrayOfNulls(size)
        }
    }
}
