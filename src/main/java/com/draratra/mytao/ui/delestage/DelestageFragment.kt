/*
 * Shows a full-screen dialog with an "oops" image for the saved language and an uppercase caption,
 * and it can close the host activity when it is dismissed. The is503 flag goes through the
 * arguments Bundle from newInstance into onCreate. onDismiss then checks that flag together with a
 * remote-config switch to decide whether to finish the activity.
 */
package com.draratra.mytao.ui.delestage

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.draratra.mytao.R
import com.draratra.mytao.data.api.country.model.TAOLanguageType
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.prefs.AppPrefs

class DelestageFragment : DialogFragment() {

    companion object {

        const val ARGS_IS503 = "ARGS_IS503"

        fun newInstance(is503: Boolean): DelestageFragment {
            val args = Bundle().apply {
                putBoolean(ARGS_IS503, is503)
            }
            return DelestageFragment().apply {
                arguments = args
            }
        }

        /**
         * This shared dialog is built once with is503 = false, so dismissing it finishes the host
         * activity whenever blockStartupApp is true.
         */
        val INSTANCE = newInstance(false)

    }

    /**
     * Stays true when the fragment has no arguments, and then onDismiss never finishes the
     * activity.
     */
    var is503 = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.delestage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setOopsImage()

        requireView().findViewById<TextView>(R.id.tvDelestage).text =
            getString(R.string.delestage).toUpperCase()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            is503 = it.getBoolean(ARGS_IS503)
        }
        // The fullscreen black theme with no title bar makes the dialog cover the whole screen.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Both conditions must hold, so a dialog created with is503 = true never closes the
        // activity, whatever the remote config says.
        if(!is503 && TaoRemoteConfigManager.blockStartupApp){
            activity?.finish()
        }
        super.onDismiss(dialog)
    }

    private fun setOopsImage() {
        // A null current language, or any language other than French, Dutch or Polish, falls back
        // to the English image.
        val drawable = when (AppPrefs.currentLang?.languageType()) {
                    TAOLanguageType.FRENCH -> R.drawable.oops_fr
                    TAOLanguageType.DUTCH -> R.drawable.oops_nl
                    TAOLanguageType.POLISH -> R.drawable.oops_pl
                    else -> R.drawable.oops_en
            }
        requireView().findViewById<ImageView>(R.id.ivOops)
            .setImageResource(drawable)
    }
}
