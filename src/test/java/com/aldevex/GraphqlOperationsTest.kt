/*
 * Tests the app's Apollo operations offline and against a loopback HTTP server. read parses
 * replies with parseJsonResponse and round-trips them through composeJsonResponse. Variables are
 * written with serializeVariables into one JSON object and compared as strings, so key order and
 * explicit nulls both matter. Another test recomputes each operation id as the SHA-256 of its
 * document. The last test sends a real mutation through ApolloClient to an in-process HttpServer
 * and checks the variables that arrived.
 */
package com.aldevex

import app.api.adapters.ContactDataAdapter
import app.api.adapters.ContactInputAdapter
import app.graphql.input.ContactEmailAddressInput
import app.graphql.input.CreateContactInput
import app.graphql.input.NotificationTokenInput
import com.apollographql.apollo3.ApolloClient
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Operation
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.composeJsonResponse
import com.apollographql.apollo3.api.json.buildJsonString
import com.apollographql.apollo3.api.json.jsonReader
import com.apollographql.apollo3.api.obj
import com.apollographql.apollo3.api.parseJsonResponse
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.security.MessageDigest

class GraphqlOperationsTest {
  /**
   * Only refId, sourceType, firstName and emailAddresses are set, so inputJson holds just those
   * four keys, in the order the input adapter must write them.
   */
  private val input = CreateContactInput(
      refId = "r1", sourceType = "MLS", firstName = Optional.Present("Ann"),
      emailAddresses = Optional.Present(listOf(ContactEmailAddressInput(emailAddress = Optional.Present("a@b.c")))))
  private val inputJson = """{"emailAddresses":[{"emailAddress":"a@b.c"}],"firstName":"Ann","refId":"r1","sourceType":"MLS"}"""
  /**
   * Besides the fields read below, the contact carries an unknown nested object that every parser
   * has to skip.
   */
  private val contact = """{"id":"c1","__typename":"Contact","firstName":"Ann","emails":["a@b.c"],"unknown":{"x":1}}"""
  private val sync = """{"__typename":"SyncResult","success":true}"""

  /**
   * serializeVariables writes only the name-value pairs, so the call is wrapped in beginObject and
   * endObject to form a complete JSON object. No custom scalar adapters are used.
   */
  private fun vars(op: Operation<*>) =
      buildJsonString { beginObject(); op.serializeVariables(this, CustomScalarAdapters.Empty); endObject() }

  /** Parses a reply, and checks that writing the Data back and parsing it again gives the same Data. */
  private fun <D : Operation.Data> read(op: Operation<D>, data: String): D? {
    // Returns null when the reply's data is null, which also skips the round-trip check.
    val parsed = op.parseJsonResponse("""{"data":$data}""").data ?: return null
    // Composing the parsed Data back to JSON and parsing it again must give an equal Data, so
    // every field that is read must also be written.
    assertEquals(parsed, op.parseJsonResponse(buildJsonString { op.composeJsonResponse(this, parsed) }).data)
    return parsed
  }

  @Test
  fun variablesFollowTheInputAdapters() {
    assertEquals("""{"contactId":"c1"}""", vars(ContactEmailsQuery("c1")))
    // An Optional that is left out drops its variable entirely, while Optional.Present(null)
    // writes an explicit null. Here paragonUsername becomes null and paragonPassword becomes pw.
    assertEquals("""{"contactId":"c1","paragonUsername":null,"paragonPassword":"pw"}""",
        vars(ContactEmailsQuery("c1", Optional.Present(null), Optional.Present("pw"))))
    // Create and update write the same input object under the key input.
    assertEquals("""{"input":$inputJson}""", vars(CreateContactMutation(input)))
    assertEquals("""{"input":$inputJson}""", vars(UpdateContactMutation(input)))
    // Both Matrix mutations add the two credentials after input, as plain strings.
    val matrix = """{"input":$inputJson,"matrixUsername":"u","matrixPassword":"p"}"""
    assertEquals(matrix, vars(MatrixMutation(input, "u", "p")))
    assertEquals(matrix, vars(MatrixLoginMutation(input, "u", "p")))
    // Operations that take no variables write an empty object.
    assertEquals("{}", vars(AgentListQuery()))
    assertEquals("{}", vars(NotificationPreferencesQuery()))
    // ContactInputAdapter is called directly, outside any operation, and also writes refId as null
    // because it is Present(null).
    val lookup = ContactInput("me", "MLS", refId = Optional.Present(null))
    assertEquals("""{"agentId":"me","sourceType":"MLS","refId":null}""",
        buildJsonString { beginObject(); ContactInputAdapter.toJson(this, CustomScalarAdapters.Empty, lookup); endObject() })
  }

  @Test
  fun repliesAreReadIntoData() {
    val emails = read(ContactEmailsQuery("c1"), """{"contact":$contact}""")!!
    // id comes before __typename: the fragment sees it only because the object was buffered and rewound
    assertEquals("c1", emails.contact()!!.fields.id)
    assertEquals(listOf("a@b.c"), emails.contact!!.fields.emails)
    // A null contact parses to a null field rather than throwing.
    assertNull(read(ContactEmailsQuery("c1"), """{"contact":null}""")!!.contact)

    // The contact fields are reached through profileFields, and the null profile leaves
    // profileWrapper null.
    val update = read(UpdateContactMutation(input), """{"updateContact":{"contact":$contact,"profile":null}}""")!!
    assertEquals("Ann", update.updateContact!!.profileFields!!.contact.firstName)
    assertNull(update.updateContact!!.profileWrapper)

    val created = read(CreateContactMutation(input), """{"createContact":{"contact":$contact,"syncResult":$sync}}""")!!
    assertEquals(true, created.createContact!!.syncResult!!.syncResult.success)
    // MatrixMutation reads the createContact shape even when the reply has no syncResult.
    assertEquals("c1", read(MatrixMutation(input, "u", "p"), """{"createContact":{"contact":$contact}}""")!!
        .createContact!!.contact!!.contact.id)
    // MatrixLoginMutation reads contact and syncResult straight from the top level of data.
    val login = read(MatrixLoginMutation(input, "u", "p"), """{"contact":null,"syncResult":$sync}""")!!
    assertNull(login.contact)
    assertEquals(true, login.syncResult!!.syncResult.success)

    // A null entry in the contacts list keeps its place as null; the list is not filtered.
    val agents = read(AgentListQuery(), """{"agent":{"contacts":{"list":[{"id":"a1","__typename":"Agent"},null]}}}""")!!
    assertEquals("a1", agents.agent!!.contacts.list!![0]!!.agent.id)
    assertNull(agents.agent!!.contacts.list!![1])
    val prefs = read(NotificationPreferencesQuery(), """{"agent":{"account":{"notificationPreferences":[{"enabled":true}]}}}""")!!
    assertEquals(true, prefs.agent!!.account!!.notificationPreferences!![0]!!.enabled)
    // A null account parses as null while agent itself stays present.
    assertNull(read(NotificationPreferencesQuery(), """{"agent":{"account":null}}""")!!.agent!!.account)

    // obj(true) makes the object adapter buffer its input, so __typename can be found even though
    // it comes after id. companyName shows that this adapter reads fields beyond those the emails
    // query uses.
    val lead = ContactDataAdapter.obj(true).fromJson(
        Buffer().writeUtf8("""{"id":"c9","__typename":"Contact","companyName":"Acme"}""").jsonReader(), CustomScalarAdapters.Empty)
    assertEquals("Acme", lead.fields.companyName)
  }

  @Test
  fun typenameMissingOrRequiredFieldMissingFails() {
    // A contact object with no __typename can't be parsed, and the failure surfaces as a
    // NullPointerException.
    assertThrows(NullPointerException::class.java) {
      ContactEmailsQuery("c1").parseJsonResponse("""{"data":{"contact":{"id":"c1"}}}""")
    }
    // An agent object without its contacts field fails in the same way.
    assertThrows(NullPointerException::class.java) {
      AgentListQuery().parseJsonResponse("""{"data":{"agent":{"list":[]}}}""")
    }
    // input adapters are write-only
    assertThrows(IllegalStateException::class.java) {
      ContactInputAdapter.fromJson(Buffer().writeUtf8("{}").jsonReader(), CustomScalarAdapters.Empty)
    }
  }

  @Test
  fun everyOperationIdIsTheSha256OfItsDocument() {
    val ops = listOf(ContactEmailsQuery("c1"), UpdateContactMutation(input), CreateContactMutation(input),
        MatrixMutation(input, "u", "p"), MatrixLoginMutation(input, "u", "p"), AgentListQuery(),
        NotificationPreferencesQuery(), RegisterNotificationTokenMutation(tokenInput()),
        AgentContactsQuery("a1"), MlsContactsQuery("a1"), MlsContactsFilteredQuery("a1"), AgentLinksQuery(),
        ContactQuery("c1"), ContactChatsQuery("c1"), ContactDetailQuery("a1", "s"), ContactDetailMlsQuery("a1", "s"),
        ContactDetailMlsLegacyQuery("a1", "s"), UpdateMlsContactMutation(input))
    for (op in ops) {
      // Hashes the UTF-8 bytes of the document (toByteArray defaults to UTF-8) and writes each
      // byte as two lowercase hex digits, giving 64 characters.
      val sha = MessageDigest.getInstance("SHA-256").digest(op.document().toByteArray())
          .joinToString("") { "%02x".format(it) }
      // The operation name is the failure message, so a mismatch points to the operation at fault.
      assertEquals(op.name(), sha, op.id())
      // The document must open with query or mutation followed by the operation's own name as a
      // whole word.
      assertTrue(Regex("""^(query|mutation) ${op.name()}\b""").containsMatchIn(op.document()))
    }
  }

  private fun tokenInput() = NotificationTokenInput(accountId = Optional.Present("a1"), deviceId = "d1",
      environment = "prod", platform = "android", supportedNotificationTypes = listOf("CHAT"), token = "tok-1")

  @Test
  fun registerNotificationTokenOverHttp() {
    // A loopback GraphQL server that answers with the token it was sent
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Captured by the handler so that the test can compare what the client actually sent.
    var variables: Any? = null
    server.createContext("/graphql") { ex ->
      val body = Gson().fromJson(ex.requestBody.reader(), Map::class.java)
      variables = body["variables"]
      // The reply echoes the token from the request, so the parsed token proves it travelled in
      // the variables.
      val token = ((body["variables"] as Map<*, *>)["input"] as Map<*, *>)["token"]
      val reply = """{"data":{"setNotificationTokenDetails":{"notificationToken":{"token":"$token"}}}}""".toByteArray()
      ex.sendResponseHeaders(200, reply.size.toLong())
      ex.responseBody.use { it.write(reply) }
    }
    server.start()
    try {
      val client = ApolloClient.Builder().serverUrl("http://127.0.0.1:${server.address.port}/graphql").build()
      // runBlocking waits for the suspending execute call, which makes the HTTP round trip to the
      // handler above.
      val response = runBlocking { client.mutation(RegisterNotificationTokenMutation(tokenInput())).execute() }
      assertEquals("tok-1", response.data!!.setNotificationTokenDetails!!.notificationToken!!.token)
      // Gson reads the variables as nested maps and lists, so they compare equal to plain Kotlin
      // maps built from the same values.
      assertEquals(mapOf("input" to mapOf("accountId" to "a1", "deviceId" to "d1", "environment" to "prod",
          "platform" to "android", "supportedNotificationTypes" to listOf("CHAT"), "token" to "tok-1")), variables)
      client.close()
    } finally {
      server.stop(0)
    }
    // A null notificationToken in the reply is read as null.
    assertNull(read(RegisterNotificationTokenMutation(tokenInput()), """{"setNotificationTokenDetails":{"notificationToken":null}}""")!!
        .setNotificationTokenDetails!!.notificationToken)
  }
}
