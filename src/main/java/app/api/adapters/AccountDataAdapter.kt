/*
 * Converts AccountData to and from a JSON object with one nullable "account" field, whose contents
 * NotificationPreferencesAdapter reads and writes as a nested object. fromJson collects fields
 * until selectName matches no name in RESPONSE_NAMES, then builds the result. toJson always writes
 * the key, so a missing account and a JSON null account both come back out as an explicit null.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import com.aldevex.NotificationPreferencesQuery.AccountData
import com.aldevex.NotificationPreferencesQuery.NotificationPreferencesData

object AccountDataAdapter : Adapter<AccountData> {
    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): AccountData {
      var account: NotificationPreferencesData? = null
      while (true) {
        // Index 0 is the position of "account" in RESPONSE_NAMES; a missing key leaves account
        // null, just as a JSON null does.
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> account = NotificationPreferencesAdapter.obj().nullable().fromJson(
              reader, customScalarAdapters)
          else -> break
        }
      }
      return AccountData(
        account = account
      )
    }

    override fun toJson(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: AccountData
    ) {
      writer.name("account")
      NotificationPreferencesAdapter.obj().nullable().toJson(writer, customScalarAdapters,
          value.account)
    }

    private val RESPONSE_NAMES: List<String> = listOf("account")
}
