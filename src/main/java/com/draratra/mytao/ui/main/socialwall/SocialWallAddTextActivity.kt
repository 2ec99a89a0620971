/*
 * Shows fourteen tappable choices, seven wired to drawables ending in _fr and seven to the
 * matching _en ones, and hands the chosen drawable back to the activity that started this one for
 * a result. Each tap goes through returnResult, which puts the drawable's resource id under the
 * extra "textId", sets RESULT_OK and closes the screen. Before any view exists, attachBaseContext
 * wraps the base context in a locale taken from AppPrefs or the device, so every resource of this
 * activity resolves in that language.
 */
package com.draratra.mytao.ui.main.socialwall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.balysv.materialripple.MaterialRippleLayout
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.locale.LocaleWrapper
import java.util.Locale

class SocialWallAddTextActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.social_wall_photo_upload_add_text_fragment)

        // The listeners send the drawable resource id itself rather than a slot index, so the
        // caller can show the result without a lookup table of its own.
        findViewById<MaterialRippleLayout>(R.id.mrlTextFR1).setOnClickListener {
            returnResult(R.drawable.app632_632_bornes_fr)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextFR2).setOnClickListener {
            returnResult(R.drawable.app632_632_doigts_fr)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextFR3).setOnClickListener {
            returnResult(R.drawable.app632_632_grosmots_fr)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextFR4).setOnClickListener {
            returnResult(R.drawable.app_ok_elementperso1_fr)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextFR5).setOnClickListener {
            returnResult(R.drawable.app_ok_elementperso2_fr)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextFR6).setOnClickListener {
            returnResult(R.drawable.app_ok_elementperso3_fr)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextFR7).setOnClickListener {
            returnResult(R.drawable.app_ok_elementperso4_fr)
        }

        findViewById<MaterialRippleLayout>(R.id.mrlTextEN1).setOnClickListener {
            returnResult(R.drawable.app632_632_bornes_en)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextEN2).setOnClickListener {
            returnResult(R.drawable.app632_632_doigts_en)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextEN3).setOnClickListener {
            returnResult(R.drawable.app632_632_grosmots_en)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextEN4).setOnClickListener {
            returnResult(R.drawable.app_ok_elementperso1_en)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextEN5).setOnClickListener {
            returnResult(R.drawable.app_ok_elementperso2_en)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextEN6).setOnClickListener {
            returnResult(R.drawable.app_ok_elementperso3_en)
        }
        findViewById<MaterialRippleLayout>(R.id.mrlTextEN7).setOnClickListener {
            returnResult(R.drawable.app_ok_elementperso4_en)
        }
    }

    /**
     * setResult must come before finish, since the result is delivered when the activity finishes;
     * leaving the screen with Back sets no result, so the caller then sees RESULT_CANCELED.
     */
    private fun returnResult(textId:Int){
        val intent = Intent()
        intent.putExtra("textId", textId)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun attachBaseContext(newBase: Context?) {
        // The saved language wins; the device language, such as "en", is used only when
        // AppPrefs.currentLang is null.
        val langCode = if (AppPrefs.currentLang != null) {
            AppPrefs.currentLang?.code
        } else Locale.getDefault().language
        // Codes like "fr_CA" carry a country part after the underscore
        val locale = langCode?.split("_").let {
            // For example "en_GB" gives Locale("en", "GB"), while "fr" splits into one part and
            // gives Locale("fr"); any parts after the second are ignored.
            if (it != null && it.size > 1) Locale(it[0], it[1]) else Locale(langCode)
        }
        super.attachBaseContext(LocaleWrapper.wrap(newBase!!, locale))
    }
}
