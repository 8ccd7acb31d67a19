/*
 * Writes the single "input" variable: it writes the name, then the obj() wrapper of
 * CreateContactInputAdapter writes the input's fields inside a JSON object of their own.
 */
package app.api.adapters

import app.graphql.input.CreateContactInput
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import inputs.CreateContactInputAdapter

/**
 * Writes the variables of CreateContactMutation and UpdateContactMutation: "input" as an object.
 */
object ContactInputVariablesAdapter {
    fun serializeVariables(
      writer: JsonWriter,
      customScalarAdapters: CustomScalarAdapters,
      input: CreateContactInput
    ) {
      writer.name("input")
      CreateContactInputAdapter.obj().toJson(writer, customScalarAdapters, input)
    }
}
