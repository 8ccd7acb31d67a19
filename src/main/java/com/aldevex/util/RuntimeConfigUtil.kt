package com.aldevex.util

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.aldevex.BaseApplication
import com.aldevex.exceptions.AldeVexException
import com.aldevex.http.BaseHttpService
import config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import preferences.PreferenceLiveData
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.HashMap

object RuntimeConfigUtil {

    private val basePath = "/index.php/intranet/requirements/resource/${AppConfig.getInstance().getString("mraCustomerShortCode")}/android/"

    private val strings = liveData {
        withContext(Dispatchers.IO) {
            emitSource(PreferenceLiveData.booleanLiveData(BaseApplication.preferences, "debug_enable_runtime_config", false).switchMap { enabled ->
                // fetchBrand is a network call: it runs on IO, not on the main thread map runs on.
                liveData<Map<String, String>?>(Dispatchers.IO) {
                    emit(if (enabled) fetchBrand()?.strings else null)
                }
            })
        }
    }

    private fun enableRuntimeConfig() {
        // GlobalScope lets the download and restart run to the end independently of any screen.
        GlobalScope.launch(Dispatchers.IO) {
            loadRuntimeConfig()

            // Force an app reload
            withContext(Dispatchers.Main) {
                BaseApplication.instance.restart()
            }
        }
    }

    private fun disableRuntimeConfig() {
        GlobalScope.launch(Dispatchers.IO) {
            if (deleteRuntimeFile()) {
                // Force an app reload
                withContext(Dispatchers.Main) {
                    BaseApplication.instance.restart()
                }
            }
        }
    }


    fun observeDebugFlag() {
            val flag = PreferenceLiveData.booleanLiveData(BaseApplication.preferences, "debug_enable_runtime_config", false)
            // observeForever delivers the current flag value right away: only a later change runs
            // onDebugToggle, so a launch with the flag on does not download and restart again.
            var current = flag.value
            flag.observeForever {
                if (it != current) {
                    current = it
                    onDebugToggle(it)
                }
            }
    }

    fun getStringLiveData(id: Int): LiveData<String> {
        val name = BaseApplication.appResources.getResourceEntryName(id)
        // Runtime strings are keyed by resource entry name. A missing key, or a null map while the
        // flag is off, falls back to the packaged string.
        return strings.map { it?.get(name) ?: BaseApplication.appResources.getString(id) }

    }

    /*
     * Our standard string fetch which will use the runtime version if available
     */
    fun getString(id: Int): String {
        val name = BaseApplication.appResources.getResourceEntryName(id)

        return strings.value?.get(name) ?: BaseApplication.appResources.getString(id)
    }

    private fun onDebugToggle(isChecked: Boolean) {
        if (isChecked) {
            // Enable the debug feature
            enableRuntimeConfig()
        } else {
            disableRuntimeConfig()
        }
    }

    private suspend fun loadRuntimeConfig() {
        // Download existing brand values
        val brandFileName = withContext(Dispatchers.IO) {
            downloadRuntimeConfig("brand")
        }

        // Merge
        AppConfig.getInstance().loadRuntimeValues(BaseApplication.instance.applicationContext, BaseApplication.appResources, brandFileName)
    }

    @Throws(AldeVexException::class, IOException::class)
    private fun downloadRuntimeConfig(name: String): String {

        val url = BaseApplication.baseUrl + basePath + name

        var size = 0

        val service = BaseHttpService.create(HashMap<String, String>())
        val fileName = "$name-runtime"

        // Opened only once the server sends the file, so a failed download leaves no file
        var outputStream: OutputStream? = null
        var responseStream: InputStream? = null
        try {
            responseStream = service.download(url)
            if (responseStream != null) {
                // Load the file using just our app context
                outputStream = BaseApplication.instance.applicationContext.openFileOutput("$fileName.xml", Context.MODE_PRIVATE)

                val buffer = ByteArray(1024)
                var noOfBytes = 0

                // read returns -1 at end of stream, which ends the loop.
                while (responseStream.read(buffer).also { noOfBytes = it } > 0) {
                    outputStream.write(buffer, 0, noOfBytes)
                    size += noOfBytes
                }

                Logger.i("Finished downloading $name which was $size bytes")
                return fileName
            } else {
                Logger.d("Downloaded file $name.xml null")
            }
        } catch (e: IOException) {
            Logger.e(e, "Error writing brand file $name.xml")
            // A part-written file is dropped, so the merge has only the packaged values.
            if (outputStream != null) deleteRuntimeFile(name)
            return name
        } catch (e: AldeVexException) {
            // 404 or any other refusal (a 500 too): the merge then has only the packaged values
            Logger.e(e, "Error finding brand file")
            return name
        } finally {
            outputStream?.close()
            responseStream?.close()
        }

        // With no response stream, the bare name is returned instead of the runtime file name.
        return name
    }

    internal fun deleteRuntimeFile (name: String = "brand"): Boolean {
        val brandName = "$name-runtime.xml"
        try {
            val context: Context = BaseApplication.instance.applicationContext
            val brandFile = File(context.filesDir, brandName)
            // Returns true only when a runtime file existed, so turning the flag off restarts the
            // app only if there was something to remove.
            if (brandFile.exists()) {
                context.deleteFile(brandName)
                return true
            }
        } catch (e: Exception) {
            Logger.w(e)
        }
        return false
    }

    private fun fetchBrand(): RuntimeConfigResponse? {
        return try{
            val service = BaseApplication.instance.networkModule().brandService()
            val call = service.getRuntimeConfig(AppConfig.getInstance().getString("mraCustomerShortCode"))
            // Any exception gives null, so callers fall back to packaged strings.
            call.execute().body()
        } catch (e: Exception) {
            Logger.e(e)
            null
        }

    }
}
