/*
 * Checks whether the store lists a newer app version than the installed one. doInBackground
 * downloads the store page named in BuildConfig and scrapes the softwareVersion text from its
 * HTML. onPostExecute compares that text with the installed versionName and passes the boolean to
 * the Listener. Any network or parsing failure leaves the version as an empty string, and
 * updateAvailable turns that into false, so the listener hears that no update exists.
 */
package com.draratra.mytao.data.services

import android.content.Context
import android.os.AsyncTask
import com.draratra.mytao.BuildConfig
import java.net.URL
import kotlin.io.forEachLine
import kotlin.text.Charsets

class GooglePlaystoreService(private var context: Context, private var listener: Listener) : AsyncTask<Void, Void, String>() {


    override fun doInBackground(vararg params: Void?): String? {
        var version: String = ""
        try {
            val url = URL(BuildConfig.PLAYSTORE_URL)
            // Each line that holds the softwareVersion attribute is split at closing div tags.
            // From the matching piece, the code takes the text after the first '>' and strips its
            // spaces, so '<div itemprop="softwareVersion"> 2.3.1 ' yields '2.3.1'. A later match
            // overwrites an earlier one.
            url.openStream().bufferedReader(Charsets.UTF_8).forEachLine {
                if (it.contains("itemprop=\"softwareVersion\"")) {
                    for (split in it.split("</div>")) {
                        if (split.contains("itemprop=\"softwareVersion\"")) {
                            version = split.split(">")[1].replace(" ", "")
                        }
                    }
                }
            }
        }
        catch (e: Exception){

        }
        return version
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        if (listener != null){
            // Only the part of the installed versionName before the first space is compared, so
            // '2.3.0 beta' becomes '2.3.0'.
            listener?.onSuccess(updateAvailable(context.packageManager.getPackageInfo(context.packageName, 0).versionName.split(" ")[0], result))
        }
    }

    /**
     * @return true if storeVersion is newer than currentVersion
     */
    private fun updateAvailable(currentVersion: String, storeVersion: String) : Boolean {
        // Major, minor and patch are compared numerically in turn, and the first unequal part
        // decides the result. For example, 2.3.0 against 2.10.0 returns true at the minor step
        // because 3 < 10. Equal versions fall through to false. A non-numeric part, or a missing
        // part that the comparison reaches, throws and also returns false.
        try {
            val current = currentVersion.split(".")
            val store = storeVersion.split(".")
            when {
                current[0].toInt() < store[0].toInt() -> {
                    return true
                }
                current[0].toInt() > store[0].toInt() -> {
                    return false
                }
                current[1].toInt() < store[1].toInt() -> {
                    return true
                }
                current[1].toInt() > store[1].toInt() -> {
                    return false
                }
                current[2].toInt() < store[2].toInt() -> {
                    return true
                }
                current[2].toInt() > store[2].toInt() -> {
                    return false
                }
            }

            return false
        }
        catch (e: Exception){return false}
    }

    /**
     * Subclasses receive the result from onPostExecute, which runs on the main thread.
     */
    abstract class Listener{
        abstract fun onSuccess(updateAvailable: Boolean)
    }
}
