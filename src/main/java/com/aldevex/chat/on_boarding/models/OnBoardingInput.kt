/*
 * Holds an input step. evaluate asks the sheet to show a text field, and the parcel adds the hint
 * and the secret flag after the base step and key.
 */
package com.aldevex.chat.on_boarding.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonElement
import onboarding.ActionSheetController

/** A step answered by typing; a [secret] answer (a password) is not echoed in the chat. */
class OnBoardingInput(step: String?, key: String?, val hint: String?, val secret: Boolean) :
    OnBoardingAction(ActionType.INPUT, step, key) {

    override fun evaluate(value: JsonElement?, sheet: ActionSheetController?) {
        sheet?.showInput(this, value)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(hint)
        dest.writeInt(if (secret) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnBoardingInput> {
            override fun createFromParcel(source: Parcel) =
                OnBoardingInput(source.readString(), source.readString(), source.readString(), source.readInt() == 1)

            override fun newArray(size: Int): Array<OnBoardingInput?> = arrayOfNulls(size)
        }
    }
}
