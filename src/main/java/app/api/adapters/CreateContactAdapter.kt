/*
 * Maps the create-contact response, handing its "createContact" object to
 * ContactSyncResultAdapter, which splits it into a contact and a sync result. Parsing stops once
 * selectName matches no name in RESPONSE_NAMES. createContact stays null if the key never appeared
 * or held JSON null, and writing always emits the key.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.CreateContactMutation
import com.aldevex.CreateContactMutation.CreateContactPayload

object CreateContactAdapter : Adapter<CreateContactPayload> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        CreateContactPayload {
      var createContact: CreateContactMutation.ContactSyncPayload? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES))  {
          // A plain obj() is enough here; the buffering needed for rewinding is requested one
          // level down, inside ContactSyncResultAdapter.
          0 -> createContact = ContactSyncResultAdapter.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return CreateContactPayload(
        createContact = createContact
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: CreateContactPayload
    ) {
      writer.name("createContact")
      ContactSyncResultAdapter.obj().nullable().toJson(writer, customScalarAdapters,
          value.createContact)
    }

    private val RESPONSE_NAMES: List<String> = listOf("createContact")
}
