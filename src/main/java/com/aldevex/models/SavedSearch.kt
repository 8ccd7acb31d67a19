/*
 * Represents a saved search as a MraCartInfo cart entry of type SavedSearch, adding permission
 * flags, a criteria description, a notification frequency and FilterCriteria. writeToParcel
 * appends these fields after the superclass's, and the private Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package com.aldevex.models

import android.os.Parcel
import android.os.Parcelable
import com.aldevex.FilterCriteria
import com.aldevex.apis.MraCartInfo

class SavedSearch : MraCartInfo {
    var canEdit = false
    var canEditName = false
    var canDelete = false
    var criteriaDescription: String? = null
    var notificationFrequency: NotificationFrequency? = null
    var criteria: FilterCriteria? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every SavedSearch built from an id and name gets CartType.SavedSearch; the other fields keep
     * their defaults until set.
     */
    constructor(id: String, name: String) : super(id, name, -1, CartType.SavedSearch)

    override fun toString(): String {
        return mValue ?: ""
    }

    //region Parcelable

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        // Booleans are written as ints, 1 for true and 0 for false; the constructor below treats
        // any value other than 1 as false.
        out.writeInt(if (canEdit) 1 else 0)
        out.writeInt(if (canEditName) 1 else 0)
        out.writeInt(if (canDelete) 1 else 0)
        out.writeString(criteriaDescription)
        // The frequency is written by enum name, or null when unset, so valueOf on the read side
        // normally matches.
        out.writeString(if (notificationFrequency != null) notificationFrequency!!.name else null)
        out.writeParcelable(criteria, 0)
    }

    /**
     * Must read in exactly the order writeToParcel writes, superclass fields first; reordering
     * either side shifts every later field.
     */
    private constructor(`in`: Parcel) : super(`in`) {
        var value = `in`.readInt()
        canEdit = value == 1

        value = `in`.readInt()
        canEditName = value == 1

        value = `in`.readInt()
        canDelete = value == 1
        criteriaDescription = `in`.readString()

        val v = `in`.readString()
        if (v != null) {
            var found: NotificationFrequency? = null

            try {
                found = NotificationFrequency.valueOf(v)
            }
            catch (ex: Exception) {
                for (f in NotificationFrequency.values()) {
                    if (f.toString() == v) {
                        found = f
                        break
                    }
                }
            }

            if (found != null) {
                notificationFrequency = found
            }
        }

        // The SavedSearch class loader is passed so the FilterCriteria type can be resolved while
        // unparceling.
        criteria = `in`.readParcelable<FilterCriteria>(SavedSearch::class.java.classLoader)
    }

    companion object SavedSearchCompanion  {
        @JvmField
        val CREATOR: Parcelable.Creator<SavedSearch> = object : Parcelable.Creator<SavedSearch> {
            override fun createFromParcel(`in`: Parcel): SavedSearch {
                return SavedSearch(`in`)
            }

            override fun newArray(size: Int): Array<SavedSearch?> {
                return arrayOfNulls(size)
            }
        }
    }

    //endregion
}
