/*
 * Runs the first-time-use flow: a ViewPager of tutorial pages for the saved language, ending on a
 * country page, with a dot indicator and a parallax page transformer. ftuTabs gives the pages to
 * the adapter. It also gives the page count that the next button and the page listener use to find
 * the last page. attachBaseContext applies the saved language, or the device language, before any
 * view is inflated, so the strings match the tutorial images.
 */
package com.draratra.mytao.ui.ftu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.draratra.mytao.R
import com.draratra.mytao.data.api.country.model.TAOLanguageType
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.country.CountryFragment
import com.draratra.mytao.utils.animation.ParallaxPageTransformer
import com.draratra.mytao.utils.fragment.FragmentTab
import com.draratra.mytao.utils.fragment.GenericFragmentAdapter
import com.draratra.mytao.utils.locale.LocaleWrapper
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import java.util.Arrays
import java.util.Locale

class FTUActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ftu_activity)
        findViewById<ViewPager>(R.id.ftuActivityViewPager).apply {
            // The adapter gets its pages through ftuTabs, so the page set follows
            // AppPrefs.currentLang at the time it is called.
            adapter = object : GenericFragmentAdapter(this@FTUActivity, supportFragmentManager) {
                override fun tabs(): List<FragmentTab> {
                    return ftuTabs()
                }
            }

            // The next button skips straight to the last page, the country page, instead of moving
            // one step; with five tabs it jumps to index 4.
            this@FTUActivity.findViewById<TextView>(R.id.ftuActivityNextPage).setOnClickListener {
                this@FTUActivity.findViewById<ViewPager>(R.id.ftuActivityViewPager).setCurrentItem(
                    ftuTabs().size - 1,
                    true
                )
            }

            setPageTransformer(true, ParallaxPageTransformer())

            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // The next button is hidden only on the last page, for example position 3 of
                    // the four Polish tabs, and it shows again when the user swipes back.
                    this@FTUActivity.findViewById<TextView>(R.id.ftuActivityNextPage).visibility =
                        if (position == ftuTabs().size - 1) View.GONE else View.VISIBLE
                }
            })
        }
        findViewById<DotsIndicator>(R.id.ftuDotsIndicator)
            .setViewPager(findViewById(R.id.ftuActivityViewPager))
    }

    override fun onResume() {
        super.onResume()
    }


    /**
     * Each call builds a new list with new fragment instances, and in every branch the last tab is
     * the CountryFragment. The step numbers passed in choose the caption inside FTUFragment.
     */
    private fun ftuTabs(): List<FragmentTab> {
        val tabs = when (AppPrefs.currentLang?.languageType()) {
            TAOLanguageType.FRENCH -> {
                Arrays.asList(
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_fr_1,1)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_fr_2,2)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_fr_3,3)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_fr_4,4)),
                    FragmentTab("", CountryFragment.newInstance())
                )
            }
            TAOLanguageType.DUTCH -> {
                Arrays.asList(
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_nl_1,1)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_nl_2,2)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_nl_3,3)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_nl_4,4)),
                    FragmentTab("", CountryFragment.newInstance())
                )
            }
            // Polish has only three tutorial images, so its list holds four tabs while the other
            // branches hold five.
            TAOLanguageType.POLISH -> {
                Arrays.asList(
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_pl_1,1)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_pl_2,2)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_pl_3,3)),
                    FragmentTab("", CountryFragment.newInstance())
                )
            }
            else -> {
                Arrays.asList(
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_en_1,1)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_en_2,2)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_en_3,3)),
                    FragmentTab("", FTUFragment.newInstance(R.drawable.new_tutorial_en_4,4)),
                    FragmentTab("", CountryFragment.newInstance())
                )
            }
        }
        return tabs
    }

    companion object {

        fun newIntent(context: Context): Intent {
            return Intent(context, FTUActivity::class.java)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A saved language wins; otherwise the device's default language code is used.
        val code = if (AppPrefs.currentLang != null) {
            AppPrefs.currentLang?.code
        } else {
            Locale.getDefault().language
        }
        // A code such as "fr_BE" is split into language and country, giving Locale("fr", "BE"),
        // while a code with no underscore, such as "nl", becomes a Locale with only a language.
        val languageCodeList = code?.split("_")
        val locale = if (languageCodeList != null && languageCodeList.size > 1) {
            Locale(languageCodeList[0], languageCodeList[1])
        } else {
            Locale(code)
        }
        // The incoming context is unwrapped with !! and wrapped with the chosen locale, so this
        // activity's resources resolve in that language.
        super.attachBaseContext(LocaleWrapper.wrap(newBase!!, locale))
    }
}
