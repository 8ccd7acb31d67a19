/*
 * Writes the mutation's one variable: first the field name "input", then value.input as a JSON
 * object through NotificationTokenInputAdapter. Its obj() wrapper adds the braces. The caller must
 * already have opened the variables object, because name only works inside an object.
 */
package app.api.adapters

import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import com.aldevex.RegisterNotificationTokenMutation
import inputs.NotificationTokenInputAdapter

/**
 * Writes the variables of RegisterNotificationTokenMutation: "input" as an object.
 */
object RegisterNotificationTokenMutationAdapter {
    fun serializeVariables(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      `value`: RegisterNotificationTokenMutation
    ) {
      writer.name("input")
      NotificationTokenInputAdapter.obj().toJson(writer, customScalarAdapters, value.input)
    }
}
