/*
 * Writes the variables of MatrixLoginMutation in the fixed order input, matrixUsername,
 * matrixPassword, and refuses to read them, throwing IllegalStateException.
 */
package app.api.adapters

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.StringAdapter
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.json.JsonReader
import com.aldevex.MatrixLoginMutation
import inputs.MatrixLoginInputFieldAdapter
import com.apollographql.apollo3.api.json.JsonWriter

object MatrixLoginInputAdapter : Adapter<MatrixLoginMutation> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters):
      MatrixLoginMutation {
    error("Input type used in output position")
  }

  override fun toJson(
    writer: JsonWriter,
    customScalarAdapters: CustomScalarAdapters,
    value: MatrixLoginMutation
  ) {
    writer.name("input")
    // The input value is nested as its own JSON object through obj(), while both strings use
    // StringAdapter and so must be non-null; none of the three keys is ever left out.
    MatrixLoginInputFieldAdapter.obj().toJson(writer, customScalarAdapters, value.input)
    writer.name("matrixUsername")
    StringAdapter.toJson(writer, customScalarAdapters, value.matrixUsername)
    writer.name("matrixPassword")
    StringAdapter.toJson(writer, customScalarAdapters, value.matrixPassword)
  }
}
