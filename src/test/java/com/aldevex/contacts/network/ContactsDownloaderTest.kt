package com.aldevex.contacts.network

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.aldevex.BaseApplication
import com.aldevex.db.local.AppDatabase
import com.aldevex.stub.StubBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import state.BooleanResponse
import state.Failure
import state.LoadingState
import status.LoadingStatus

@RunWith(RobolectricTestRunner::class)
class ContactsDownloaderTest {
    private lateinit var backend: StubBackend
    private lateinit var db: AppDatabase
    private val syncMLS = MutableLiveData(false)
    private val loading = LoadingState()
    private val states = mutableListOf<String>()

    @Before
    fun setUp() {
        backend = StubBackend.start().pointApp()
        BaseApplication.preferences.edit().putString("agentId", "agent-1")
            .putString("mlsUsername", "pmorgan-mls").putString("mlsPassword", "matrix-4411").commit()
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java).build()
        loading.observeForever { map ->
            when (val r = map["contacts_list"]) {
                is BooleanResponse -> states.add("loading=${r.value}")
                is Failure -> states.add("failure")
                else -> {}
            }
        }
    }

    @After
    fun tearDown() = db.close()

    private fun downloader() = ContactsDownloader(db, BaseApplication.instance.apolloClient, syncMLS,
        MutableLiveData<LoadingStatus<Boolean>>(), loading)

    /** Runs a suspend call off the main thread while the main looper serves its withContext(Main) parts. */
    private fun run(block: suspend () -> Unit) {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        job.getCompletionExceptionOrNull()?.let { throw it }
    }

    private fun storedIds(): List<String> {
        val cursor = db.query("SELECT `key` FROM contacts ORDER BY `key`", null)
        return generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList().also { cursor.close() }
    }

    private fun operations() = backend.requests().filter { it.path == "/graphql" }
        .map { JSONObject(it.body).getString("operationName") }

    @Test
    fun pagesThroughAgentContactsIntoRoomDroppingHiddenOnes() {
        val downloader = downloader()
        run { downloader.downloadContacts() }
        assertEquals(listOf("c1", "c2", "c4", "c5"), storedIds())
        assertEquals(listOf("AgentContacts", "AgentContacts", "AgentContacts"), operations())
        assertEquals(listOf("loading=true", "loading=false"), states)

        run { downloader.downloadContacts() }
        assertEquals(3, operations().size)
    }

    @Test
    fun mlsSyncRunsOnceThenAgentPagingAndRefreshDownloadsAgain() {
        config.AppConfig.getInstance().put("mraEnableMlsContactSync", "true")
        syncMLS.value = true
        val downloader = downloader()
        run { downloader.downloadContacts() }
        assertEquals(listOf("MlsContacts", "AgentContacts", "AgentContacts"), operations())
        assertEquals(listOf("c1", "c4", "c5"), storedIds())
        assertEquals(false, syncMLS.value)

        run { downloader.refresh() }
        assertEquals("MlsContacts", operations()[3])
        assertEquals(6, operations().size)
    }

    @Test
    fun refusedMlsLoginEndsPagingAndMissingAgentIsAFailure() {
        BaseApplication.preferences.edit().putString("mlsPassword", "wrong").commit()
        config.AppConfig.getInstance().put("mraEnableMlsContactSync", "true")
        syncMLS.value = true
        run { downloader().downloadContacts() }
        assertEquals(listOf("MlsContacts"), operations())
        assertTrue(storedIds().isEmpty())

        BaseApplication.preferences.edit().remove("agentId").commit()
        states.clear()
        run { downloader().downloadContacts() }
        assertEquals(listOf("loading=true", "failure", "loading=false"), states)
    }
}
