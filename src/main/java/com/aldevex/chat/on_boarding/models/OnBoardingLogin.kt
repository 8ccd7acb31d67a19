/*
 * A login step has no key, and evaluate hands the collected answers to the sheet's login.
 */
package com.aldevex.chat.on_boarding.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonElement
import onboarding.ActionSheetController

/** The last step: logs in with the "email" and "password" the user gave. */
class OnBoardingLogin(step: String?) : OnBoardingAction(ActionType.LOGIN, step, null) {

    override fun evaluate(value: JsonElement?, sheet: ActionSheetController?) {
        // Nothing happens when there is no sheet.
        sheet?.login(value)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OnBoardingLogin> {
            override fun createFromParcel(source: Parcel): OnBoardingLogin {
                val step = source.readString()
                // Discards the key that the base writeToParcel still writes (null here), keeping
                // the read position aligned.
                source.readString()
                return OnBoardingLogin(step)
            }

            override fun newArray(size: Int): Array<OnBoardingLogin?> = arrayOfNulls(size)
        }
    }
}
