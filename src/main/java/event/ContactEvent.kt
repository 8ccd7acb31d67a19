/*
 * All three change kinds share one sealed type, so a when can cover every case; the contact may be
 * null.
 */
package event

import model.Contact

/** A change to a contact, handed to the screens that show it. */
sealed class ContactEvent {
    class Create(val contact: Contact?) : ContactEvent()
    class Update(val contact: Contact?) : ContactEvent()
    class Delete(val contact: Contact?) : ContactEvent()
}
