/*
 * Writes the variables of MatrixMutation: an input object built by MatrixInputFieldAdapter and two
 * required strings, matrixUsername and matrixPassword. Reading them is rejected with
 * IllegalStateException.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.MatrixMutation
import inputs.MatrixInputFieldAdapter
import com.apollographql.apollo3.api.json.JsonWriter

object MatrixInputAdapter : Adapter<MatrixMutation> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      MatrixMutation {
    error("Input type used in output position")
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: MatrixMutation
  ) {
    writer.name("input")
    // obj() opens a nested object for the input value; the fields written after it go back into
    // the outer object the caller opened.
    MatrixInputFieldAdapter.obj().toJson(writer, customScalarAdapters, value.input)
    writer.name("matrixUsername")
    StringAdapter.toJson(writer, customScalarAdapters, value.matrixUsername)
    writer.name("matrixPassword")
    StringAdapter.toJson(writer, customScalarAdapters, value.matrixPassword)
  }
}
