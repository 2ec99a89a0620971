/*
 * Listens for the download-CSS broadcast and refreshes a locally stored stylesheet. onReceive
 * starts UpdateCSSTask with the build-configured URL, and doInBackground downloads the text off
 * the main thread. onPostExecute then runs on the main thread and replaces the file in the app's
 * files directory with the downloaded content.
 */
package com.draratra.mytao.data.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import com.draratra.mytao.BuildConfig
import com.draratra.mytao.R
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.extension.getFileContent
import com.draratra.mytao.utils.extension.write
import java.io.File
import java.net.URL

class CSSReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_DOWNLOAD_CSS = "com.draratra.mytao.DOWNLOAD_CSS"
    }


    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action == ACTION_DOWNLOAD_CSS) {
            UpdateCSSTask(context = context, url = BuildConfig.CSS_URL).execute()
        }
    }


    class UpdateCSSTask(val context: Context?, val url: String?)
        : AsyncTask<Void, Void, String>() {
        override fun doInBackground(vararg params: Void?): String? {
            return URL(url).getFileContent()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // A null or empty download leaves the existing file untouched, so a failed fetch does
            // not wipe the stored stylesheet.
            if (result != null && result != "") {
                val file = File(context?.filesDir, context?.getString(R.string.config_css_filename))
                AppLog.error("exists ? ${file.exists()}")
                // The old file is removed first so that createNewFile produces a fresh, empty file
                // before the write.
                if (file.exists()) {
                    val deleted = file.delete()
                    AppLog.error("deleted ? $deleted")
                }
                file.createNewFile()
                val written = file.write(result)
                AppLog.debug("wrote: $written")
            }
        }
    }
}
