/*
 * Shows a bottom sheet of languages for the user to pick. When the view is created, it reads the
 * stored languages on a new thread. If none are stored, it fetches them for the saved country's
 * ISO code and then stores the result. Both paths end in initLanguages, which hides the progress
 * bar and fills the adapter. Picking a row runs the adapter callback, and the companion subject is
 * how other code learns that a language was chosen.
 */
package com.draratra.mytao.ui.country

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.country.CountryManager
import com.draratra.mytao.data.api.country.dto.LanguageDTO
import com.draratra.mytao.data.api.country.model.LanguageModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Locale

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class SelectLanguageFragment : BottomSheetDialogFragment() {
    /**
     * Holds only the network subscription, so onPause can cancel it; the database reads and writes
     * are not tracked here.
     */
    private var disposable: Disposable? = null
    /**
     * Selecting a language saves it first, then reinitialises the API and updates the locale,
     * refreshes the list, emits true to its own subject and closes the sheet.
     */
    val adapter = LanguageAdapter {
        Log.d("Tao-Language","listener")
        AppPrefs.saveLang(it?.model)
        (activity?.application as TaoApp).initApi()
        AppUtils.updateLocale(context!!,it?.getCode())
        updateAdapter()
        subject.onNext(true)
        this.dialog?.dismiss()
    }

    private fun updateAdapter() {
        adapter.refresh()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Open the bottom sheet fully expanded
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            // design_bottom_sheet is the Material library's container for the sheet content, and
            // BottomSheetBehavior.from needs that container rather than the inflated layout.
            val bottomSheetInternal =
                    bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from<View>(bottomSheetInternal).state =
                    BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.select_language_fragment, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView?>(R.id.selectLanguageFragmentRV)
        recyclerView?.adapter = adapter

        // Falls back to the device locale's country when no country ISO code is saved, so a locale
        // country "US" is sent as "us".
        val iso = if (AppPrefs.currentCountry?.isoCode==null) Locale.getDefault().country.toLowerCase() else AppPrefs.currentCountry?.isoCode
        val progressView:MaterialProgressBar  = requireView().findViewById(R.id.selectLanguageProgressBar)
        progressView.visibility = View.VISIBLE
        // The single emitted value is ignored; it only moves the database read onto a new thread.
        Observable.just("")
                .observeOn(Schedulers.newThread())
                .subscribe {
                    val dao = TaoApp.database?.languageDao()!!
                    val response = dao.getAll()

                    if (response.isNotEmpty()) {
                        // initLanguages touches views, so it is posted back to the UI thread; if
                        // the activity is gone, nothing is shown.
                        activity?.runOnUiThread { initLanguages(response.toList()) }
                    } else {
                        Log.e("languages", "empty")
                        // Results are observed on the main thread so the adapter can be filled
                        // directly.
                        disposable = CountryManager.getLanguages(iso).observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    // Passing true stores the fetched list, so the next opening
                                    // takes the database path instead of the network.
                                    initLanguages(it, true)
                                    Log.e("languages", "total ${it.size}")
                                }, {
                                    AppLog.error(it.localizedMessage)
                                })
                    }
                }

    }

    /**
     * Called on the main thread, both for stored languages (through runOnUiThread) and after a
     * network load.
     */
    internal fun initLanguages(list: List<LanguageModel>, shouldSave: Boolean = false) {
        Log.d("Tao-Language","initLanguages")
        if (shouldSave){
            // Inserts run on a separate thread, one row per language, and are not awaited; the
            // list is shown while they run.
            Observable.just("")
                    .observeOn(Schedulers.newThread())
                    .subscribe {
                        list.forEach {
                            TaoApp.database?.languageDao()?.insertLanguage(it)
                        }
                    }
        }
        // Called from the main thread, runOnUiThread runs this block at once; if the activity is
        // null, the bar stays visible.
        activity?.runOnUiThread {
            val progressView:MaterialProgressBar  = requireView().findViewById(R.id.selectLanguageProgressBar)
            progressView.visibility = View.GONE
        }
        list.forEach {
            // A row is marked selected only when a language is saved and its code matches, so a
            // saved "en" marks just the "en" row.
            adapter.add(LanguageDTO(context!!, it, if (!AppPrefs.currentLangIsNull()) it.code == AppPrefs.currentLang?.code else false))
        }
    }


    companion object {

        fun newInstance(): SelectLanguageFragment {
            val fragment = SelectLanguageFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }

        /**
         * Living in the companion object, the subject is shared by every instance, and as a
         * BehaviorSubject it replays the last true to later subscribers.
         */
        val subject: BehaviorSubject<Boolean> = BehaviorSubject.create()

    }

    override fun onPause() {
        // Only the network request is cancelled; the database threads keep running.
        disposable?.dispose()
        super.onPause()
    }

}
