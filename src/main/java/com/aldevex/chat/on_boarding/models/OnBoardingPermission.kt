/*
 * With no sheet, evaluate does nothing; with every permission held, it submits GRANTED at once.
 * The parcel adds the permission list after the base step and key.
 */
package com.aldevex.chat.on_boarding.models

import android.os.Parcel
import android.os.Parcelable
import com.aldevex.chat.exceptions.ChatPermissionException
import com.google.gson.JsonElement
import onboarding.ActionSheetController

/**
 * A step that needs Android permissions; its answer is "granted" or "denied". Evaluating it with the
 * permissions missing throws, and the screen then asks for them.
 */
class OnBoardingPermission(step: String?, key: String?, val permissions: List<String>) :
    OnBoardingAction(ActionType.PERMISSION, step, key) {

    override fun evaluate(value: JsonElement?, sheet: ActionSheetController?) {
        if (sheet == null) return
        // Checked before submitting, so a missing permission leaves the step unanswered.
        if (!sheet.hasPermissions(permissions)) {
            throw ChatPermissionException("Missing permissions $permissions")
        }
        sheet.submit(this, value, GRANTED)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeStringList(permissions)
    }

    companion object {
        const val GRANTED = "granted"
        const val DENIED = "denied"

        @JvmField
        val CREATOR = object : Parcelable.Creator<OnBoardingPermission> {
            override fun createFromParcel(source: Parcel) =
                OnBoardingPermission(source.readString(), source.readString(), source.createStringArrayList() ?: emptyList())

            override fun newArray(size: Int): Array<OnBoardingPermission?> = arrayOfNulls(size)
        }
    }
}
