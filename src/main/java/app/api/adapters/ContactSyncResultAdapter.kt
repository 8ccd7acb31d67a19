/*
 * Reads and writes CreateContactMutation.ContactSyncPayload, an object with two nullable fields:
 * "contact", parsed by CreateContactFieldsAdapter, and "syncResult", parsed by SyncResultAdapter.
 * The fields may arrive in either order, because selectName maps each name to its own branch. Both
 * nested readers are wrapped with obj(true).
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.CreateContactMutation

object ContactSyncResultAdapter : Adapter<CreateContactMutation.ContactSyncPayload> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
        CreateContactMutation.ContactSyncPayload {
      var contact: CreateContactMutation.ContactFields? = null
      var syncResult: CreateContactMutation.SyncResult? = null
      while (true) {
        when (reader.selectName(RESPONSE_NAMES))  {
          // obj(true) is required here because CreateContactFieldsAdapter calls rewind() on the reader
          // it receives.
          0 -> contact = CreateContactFieldsAdapter.obj(true).nullable().fromJson(reader, customScalarAdapters)
          // Index 1 matches "syncResult", the second entry in RESPONSE_NAMES; reordering that list
          // would require swapping these branches.
          1 -> syncResult = SyncResultAdapter.obj(true).nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }
      return CreateContactMutation.ContactSyncPayload(
        contact = contact,
        syncResult = syncResult
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: CreateContactMutation.ContactSyncPayload
    ) {
      writer.name("contact")
      // toJson uses the same buffered wrappers as fromJson and writes contact and then syncResult,
      // in a fixed order.
      CreateContactFieldsAdapter.obj(true).nullable().toJson(writer, customScalarAdapters,
          value.contact)
      writer.name("syncResult")
      SyncResultAdapter.obj(true).nullable().toJson(writer, customScalarAdapters,
          value.syncResult)
    }

    private val RESPONSE_NAMES: List<String> = listOf("contact", "syncResult")
}
