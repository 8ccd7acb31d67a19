package contact

import android.content.Context
import fragment.ContactFields

/** The name to show for a contact: first and last name, else company, else email; null if none. */
@Suppress("UNUSED_PARAMETER")
fun contactDisplayName(fields: ContactFields, context: Context): String? =
    listOfNotNull(fields.firstName, fields.lastName).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { null }
        ?: fields.companyName?.takeIf { it.isNotBlank() }
        ?: fields.email?.takeIf { it.isNotBlank() }
