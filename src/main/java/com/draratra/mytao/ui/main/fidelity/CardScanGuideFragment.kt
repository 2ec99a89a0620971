/*
 * Shows a sample till receipt so the user can see where their card number is printed. The image is
 * chosen from the language stored in AppPrefs when the view is created.
 */
package com.draratra.mytao.ui.main.fidelity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.country.model.TAOLanguageType
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment

class CardScanGuideFragment : MainActivityBaseFragment() {

    override fun getLayout(): Int { return R.layout.card_scan_guide_fragment }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.club_my_card_number_string)
    }

    override fun tagAnalytics() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitle()
        tagAnalytics()

        val vImage = view.findViewById<ImageView>(R.id.vImage)
        // A null stored language makes the safe call give null, which falls through to else with
        // the other unmatched languages, so English is the fallback, e.g. null or any language
        // besides French, Dutch and Polish shows ticket_caisse_en.
        val imageRes = when( AppPrefs.currentLang?.languageType()) {
            TAOLanguageType.FRENCH -> R.drawable.ticket_caisse_fr
            TAOLanguageType.DUTCH -> R.drawable.ticket_caisse_nl
            TAOLanguageType.POLISH -> R.drawable.ticket_caisse_pl
            else -> R.drawable.ticket_caisse_en
        }

        vImage.setImageResource(imageRes)
    }

    companion object {
        fun newInstance(): CardScanGuideFragment {
            return CardScanGuideFragment()
        }
    }

}
