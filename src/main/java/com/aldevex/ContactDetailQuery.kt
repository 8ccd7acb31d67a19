/*
 * Defines three contact-from-lead queries that differ only in operation name, id and whether the
 * MLS credentials appear in the document. Each query's serializeVariables calls the private
 * writeVariables, and document() asks ContactFromLeadData.document to build the text with or
 * without the MLS arguments. Every query parses its reply with the hand-written
 * ContactFromLeadData.Adapter. The adapter walks agent, then contactFromLead, then contacts, using
 * the readObject and nullOr extensions at the bottom of the file and skipping any other key.
 * ContactDetailQuery passes false and leaves both credentials at their Absent defaults, so neither
 * its document nor its variables mention them.
 */
package com.aldevex

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.ObjectType
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import fragment.ContactFields

/**
 * The contacts made from a lead (`agent(id) { contactFromLead(sourceType, leadId) }`), as the
 * activity feed opens them. [ContactDetailMlsQuery] and [ContactDetailMlsLegacyQuery] add the
 * MLS credentials; all three answer [ContactFromLeadData].
 */
data class ContactDetailQuery(
    val agentId: String,
    val sourceType: String,
    val leadId: Optional<String?> = Optional.Absent,
) : Query<ContactFromLeadData> {
    /**
     * The MLS parameters stay at their Absent defaults, so only agentId, sourceType and a Present
     * leadId are written.
     */
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) =
        writeVariables(writer, agentId, sourceType, leadId)

    override fun adapter(): Adapter<ContactFromLeadData> = ContactFromLeadData.Adapter
    override fun id(): String = OPERATION_ID
    /**
     * false: the document declares no MLS variables, which matches the variables this query
     * writes.
     */
    override fun document(): String = ContactFromLeadData.document(OPERATION_NAME, false)
    override fun name(): String = OPERATION_NAME
    override fun rootField(): CompiledField = ContactFromLeadData.rootField()

    companion object {
        /** The sha256 of the operation's document, as hex. */
        const val OPERATION_ID = "11d3947140898f4beadebebae4df7388252084ebd8e4e39418eef0413cfa7c61"
        const val OPERATION_NAME = "ContactDetail"
    }
}

/**
 * Same lead lookup, but the document declares $mlsUsername and $mlsPassword, and the credentials
 * are written whenever they are Present.
 */
data class ContactDetailMlsQuery(
    val agentId: String,
    val sourceType: String,
    val leadId: Optional<String?> = Optional.Absent,
    val mlsUsername: Optional<String?> = Optional.Absent,
    val mlsPassword: Optional<String?> = Optional.Absent,
) : Query<ContactFromLeadData> {
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) =
        writeVariables(writer, agentId, sourceType, leadId, mlsUsername, mlsPassword)

    override fun adapter(): Adapter<ContactFromLeadData> = ContactFromLeadData.Adapter
    override fun id(): String = OPERATION_ID
    /**
     * true adds the two MLS variable declarations and the matching contactFromLead arguments to
     * the document.
     */
    override fun document(): String = ContactFromLeadData.document(OPERATION_NAME, true)
    override fun name(): String = OPERATION_NAME
    override fun rootField(): CompiledField = ContactFromLeadData.rootField()

    companion object {
        /** The sha256 of the operation's document, as hex. */
        const val OPERATION_ID = "5bac74d31a850a123364d798e1069dfd93ad26cc7e2dbd39635ad44d27dc2ccf"
        const val OPERATION_NAME = "ContactDetailMls"
    }
}

/**
 * Identical in shape to ContactDetailMlsQuery; only OPERATION_NAME and OPERATION_ID differ, so the
 * document text differs only in the operation's name.
 */
data class ContactDetailMlsLegacyQuery(
    val agentId: String,
    val sourceType: String,
    val leadId: Optional<String?> = Optional.Absent,
    val mlsUsername: Optional<String?> = Optional.Absent,
    val mlsPassword: Optional<String?> = Optional.Absent,
) : Query<ContactFromLeadData> {
    override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) =
        writeVariables(writer, agentId, sourceType, leadId, mlsUsername, mlsPassword)

    override fun adapter(): Adapter<ContactFromLeadData> = ContactFromLeadData.Adapter
    override fun id(): String = OPERATION_ID
    override fun document(): String = ContactFromLeadData.document(OPERATION_NAME, true)
    override fun name(): String = OPERATION_NAME
    override fun rootField(): CompiledField = ContactFromLeadData.rootField()

    companion object {
        /** The sha256 of the operation's document, as hex. */
        const val OPERATION_ID = "ae7ddc5fbdd035451bd5b7196298d3117ea5cbf177e980b81d327d8644595643"
        const val OPERATION_NAME = "ContactDetailMlsLegacy"
    }
}

/**
 * Writes the two required variables, then each optional one only when it is Present. Present("x")
 * becomes "leadId": "x", Present(null) becomes "leadId": null, and Absent writes neither name nor
 * value. The credentials default to Absent so that ContactDetailQuery can call this with three
 * values.
 */
private fun writeVariables(
    writer: JsonWriter,
    agentId: String,
    sourceType: String,
    leadId: Optional<String?>,
    mlsUsername: Optional<String?> = Optional.Absent,
    mlsPassword: Optional<String?> = Optional.Absent,
) {
    writer.name("agentId").value(agentId)
    writer.name("sourceType").value(sourceType)
    // Optional variables are written in the list's order, after agentId and sourceType: leadId,
    // then mlsUsername, then mlsPassword.
    listOf("leadId" to leadId, "mlsUsername" to mlsUsername, "mlsPassword" to mlsPassword).forEach { (name, v) ->
        if (v is Optional.Present) {
            writer.name(name)
            // Present(null) has already written the name, so nullValue must follow to complete the
            // name/value pair in the JSON writer.
            v.value?.let { writer.value(it) } ?: writer.nullValue()
        }
    }
}

/** The answer of the contact-from-lead queries. */
data class ContactFromLeadData(val agent: Agent?) : Query.Data {
    data class Agent(val contactFromLead: ContactFromLead?)
    data class ContactFromLead(val contacts: List<Contact?>?)
    /**
     * __typename falls back to "Contact" when the reply leaves it out or sends null; see
     * readContacts.
     */
    data class Contact(val __typename: String, val contactFields: ContactFields)

    /**
     * Hand-written reader for the nested reply; it reads but never writes.
     */
    object Adapter : com.apollographql.apollo3.api.Adapter<ContactFromLeadData> {
        /**
         * Reads only the keys on the path and calls skipValue for every other key, so extra fields
         * do not throw the reader off position. A key that never appears leaves its variable null,
         * so {"agent": {}} yields ContactFromLeadData(Agent(null)).
         */
        override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): ContactFromLeadData {
            var agent: Agent? = null
            reader.readObject { name ->
                if (name == "agent") agent = reader.nullOr {
                    var fromLead: ContactFromLead? = null
                    reader.readObject { n ->
                        if (n == "contactFromLead") fromLead = reader.nullOr {
                            var contacts: List<Contact?>? = null
                            // Any key other than contacts inside contactFromLead is skipped; a
                            // null contacts array stays null rather than becoming empty.
                            reader.readObject { c -> if (c == "contacts") contacts = reader.nullOr { readContacts(reader) } else reader.skipValue() }
                            ContactFromLead(contacts)
                        } else reader.skipValue()
                    }
                    Agent(fromLead)
                } else reader.skipValue()
            }
            return ContactFromLeadData(agent)
        }

        /**
         * Reads each array element as a flat object of fields keyed by name, with each value
         * either null or read by nextString. A null element stays a null entry, so list positions
         * match the reply. Fields are picked out by name afterwards, so their order in the JSON
         * does not matter and unknown keys are simply unused.
         */
        private fun readContacts(reader: JsonReader): List<Contact?> {
            val list = ArrayList<Contact?>()
            reader.beginArray()
            while (reader.hasNext()) list.add(reader.nullOr {
                val f = HashMap<String, String?>()
                // If a key repeats, the later value overwrites the earlier one in f.
                reader.readObject { n -> f[n] = reader.nullOr { reader.nextString() } }
                // Missing keys read as null through the map lookup, so a contact with only an id
                // gives ContactFields(id, null, null, null, null).
                Contact(f["__typename"] ?: "Contact", ContactFields(f["id"], f["firstName"], f["lastName"], f["companyName"], f["email"]))
            })
            reader.endArray()
            return list
        }

        /**
         * Writing is not supported: calling toJson always throws.
         */
        override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: ContactFromLeadData) =
            throw UnsupportedOperationException("ContactFromLeadData is only read")
    }

    companion object {
        /**
         * With mls=true and operation "ContactDetailMls", the text starts query
         * ContactDetailMls($agentId: ID!, $sourceType: String!, $leadId: String, $mlsUsername:
         * String, $mlsPassword: String) and passes both credentials to contactFromLead. With
         * false, both added pieces are empty strings. The ContactFields fragment lists the same
         * five fields that readContacts picks out.
         */
        fun document(operation: String, mls: Boolean): String {
            val mlsVars = if (mls) ", \$mlsUsername: String, \$mlsPassword: String" else ""
            val mlsArgs = if (mls) ", mlsUsername: \$mlsUsername, mlsPassword: \$mlsPassword" else ""
            return "query $operation(\$agentId: ID!, \$sourceType: String!, \$leadId: String$mlsVars) " +
                "{ agent(id: \$agentId) { contactFromLead(sourceType: \$sourceType, leadId: \$leadId$mlsArgs) " +
                "{ contacts { __typename ...ContactFields } } } } " +
                "fragment ContactFields on Contact { id firstName lastName companyName email }"
        }

        /**
         * A root field named data on type Query, shared by all three lead queries.
         */
        fun rootField(): CompiledField = CompiledField.Builder("data", ObjectType.Builder("Query").build()).build()
    }
}

/**
 * Calls onName once per key, with the reader positioned on that key's value. The callback must
 * consume that value, by reading it or calling skipValue, or the next nextName call finds the
 * wrong token.
 */
internal inline fun JsonReader.readObject(onName: (String) -> Unit) {
    beginObject()
    while (hasNext()) onName(nextName())
    endObject()
}

/**
 * Peeks first, so a JSON null is consumed with nextNull instead of reaching a lambda that expects
 * an object, array or string.
 */
internal inline fun <T> JsonReader.nullOr(read: () -> T): T? =
    if (peek() == JsonReader.Token.NULL) { nextNull(); null } else read()
