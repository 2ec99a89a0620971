/*
 * A bottom-sheet dialog that lists countries from the local database, narrows the list as the user
 * types, and on a tap stores the chosen country, fetches its languages and makes the first one the
 * app language. onViewCreated reads the stored countries on a new thread and passes them to update
 * on the UI thread. update keeps the full list in allCountries, which filter later narrows into
 * the adapter. The adapter's click handler runs the selection flow, emits on the shared subject
 * and dismisses the dialog, while onPause disposes the pending language request.
 */
package com.draratra.mytao.ui.country

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.country.CountryManager
import com.draratra.mytao.data.api.country.dto.CountryDTO
import com.draratra.mytao.data.api.country.model.CountryModel
import com.draratra.mytao.data.api.country.model.LanguageModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.Collections

import kotlinx.android.synthetic.main.select_country_fragment.*
import kotlinx.android.synthetic.main.select_country_fragment.view.*

class SelectCountryFragment : BottomSheetDialogFragment() {

    companion object {
        fun newInstance() : SelectCountryFragment {
            val args = Bundle()
            val fragment = SelectCountryFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Lives in the companion, so every instance shares it. As a BehaviorSubject it replays its
         * last value, so a listener that subscribes after a selection still receives true.
         */
        val subject = BehaviorSubject.create<Boolean>()
    }

    // Holds the language request started by the adapter click so onPause can dispose it.
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Open the bottom sheet fully expanded
        dialog?.setOnShowListener {dialog ->
            val d = dialog as BottomSheetDialog
            // The listener runs once the dialog is shown, when the sheet container can be found
            // and its behavior switched to fully expanded.
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.select_country_fragment, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().selectCountryFragmentRV?.adapter = adapter

        // The database read runs on a new thread, and the results are posted back with
        // runOnUiThread before the adapter is touched. An empty table leaves the list as it is,
        // and a null database throws on the worker thread.
        Observable.just("").observeOn(Schedulers.newThread()).subscribe {
            val countries = TaoApp.database?.countryDao()?.getAll() ?: throw NullPointerException()
            if (countries.isNotEmpty()) activity?.runOnUiThread { update(countries) }
        }

        requireView().etFilter.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The length check is always true, so any non-null text re-filters. Empty text
                // matches every country, because contains("") is true.
                if (etFilter.text != null && etFilter.text!!.length >= 0) {
                    val filter = etFilter.text.toString().toLowerCase()
                    filter(filter)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        requireView().etFilter.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // On the search key the keyboard is hidden and the event is consumed. Other
                // actions return false, so default handling still runs.
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(etFilter.windowToken, 0)
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })
    }

    // With shouldSave, each item is inserted on a new thread after a missing name is filled with
    // the ISO code. The sort is in place, so allCountries sees the sorted order too. Items are
    // appended to the adapter, which is not cleared here, and an item is marked when its ISO code
    // matches the saved country.
    fun update(items: List<CountryModel>, shouldSave: Boolean = false) {
        if (shouldSave) {
            Observable.just("").observeOn(Schedulers.newThread()).subscribe {
                items.forEach {
                    if (it.name == null) it.name = it.isoCode
                    TaoApp.database?.countryDao()?.insertCountry(it)
                }
            }
        }
        allCountries = items
        Collections.sort(items)
        items.forEach {
            adapter.add(CountryDTO(
                context ?: throw NullPointerException(),
                it,
                it.isoCode == AppPrefs.currentCountry?.isoCode
            ))
        }
    }

    var allCountries: List<CountryModel>? = null
    // An empty language result saves a null language but still emits true and dismisses the
    // dialog. On error the language is cleared and the sheet stays open.
    val adapter = CountryAdapter{
        AppPrefs.saveCountry(it?.model)
        AppUtils.hideKeyboard(context ?: throw NullPointerException(), requireView().etFilter.windowToken)
        updateAdapter()
        disposable = CountryManager.getLanguages(it?.model?.isoCode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val firstFoundLang = it.firstOrNull()
                if (firstFoundLang != null) selectDefaultLanguage(firstFoundLang)

                AppPrefs.saveLang(firstFoundLang)

                subject.onNext(true)
                dialog?.dismiss()

            }, {
                AppLog.error(it.localizedMessage)
                AppPrefs.saveLang(null)
            })
    }

    private fun updateAdapter() {
        adapter.refresh()
    }

    // Saves the language, re-initialises the application's API and switches the locale to the
    // language code.
    private fun selectDefaultLanguage(lang: LanguageModel) {
        AppPrefs.saveLang(lang)
        (activity?.application as TaoApp).initApi()
        AppUtils.updateLocale(context ?: throw NullPointerException(), lang.code)
    }

    // Rebuilds the adapter from allCountries, using substring matches on the lowercased name or
    // ISO code. For example, "de" matches ISO "DE" and the name "Sweden". Both fields must be
    // non-null, and before update runs the list stays empty.
    fun filter(filter: String) {
        adapter.clear()
        allCountries?.filter {
            it.name!!.toLowerCase().contains(filter) || it.isoCode!!.toLowerCase().contains(filter)
        }?.forEach {
            adapter.add(CountryDTO(
                context ?: throw NullPointerException(),
                it,
                it.isoCode == AppPrefs.currentCountry?.isoCode
            ))
        }
    }

    // Cancels a pending language lookup, so its success path cannot save, emit or dismiss once the
    // fragment is paused.
    override fun onPause() {
        disposable?.dispose()
        super.onPause()
    }
}
