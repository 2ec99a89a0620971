/*
 * Shows the catalog filters as a bottom sheet that opens fully expanded, with one toggle view per
 * colour and size facet known to FilterManager. Each toggle starts checked when its value is
 * already in the current filtering set, and toggling it changes that set through the toggle view's
 * own listener. Two subscriptions made while the view exists keep the result count and the
 * progress bar current, on the main thread. The clear button turns on FilterManager's clearing
 * flag, unchecks every toggle, shows progress and then calls FilterManager.clear(); the validate
 * button only closes the sheet.
 */
package com.draratra.mytao.ui.main.catalog.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.FilterManager
import com.draratra.mytao.data.api.catalog.model.ProductModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.apmem.tools.layouts.FlowLayout

class FiltersFragment : BottomSheetDialogFragment() {

    private val subscriptions: CompositeDisposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The sheet is expanded on show so the whole filter list is visible without first dragging
        // it up.
        dialog?.setOnShowListener {
            val behavior = BottomSheetBehavior.from(
                (it as BottomSheetDialog).findViewById(
                    R.id.design_bottom_sheet
                )!!
            )
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.filters_fragment, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the current total before any filter change has produced a new result.
        requireView().findViewById<AppCompatTextView>(R.id.headerFilterProductsSizeText)
            .text = "${FilterManager.getTotalResults()}"

        // Every child added here is a ColorView, which the clear button's cast relies on.
        FilterManager.getAllColors().forEach { colorFacet ->
            requireView().findViewById<FlowLayout>(R.id.filtersFragmentFlowColors)
                .addView(
                    ColorView(requireContext()).bind(
                        colorFacet,
                        FilterManager.getFilteringColors().contains(colorFacet)
                    )
                )
        }

        FilterManager.getAllSizes().forEach { sizeFacet ->
            requireView().findViewById<FlowLayout>(R.id.filtersFragmentFlowSizes)
                .addView(
                    SizeView(requireContext()).bind(
                        sizeFacet,
                        FilterManager.getFilteringSizes().contains(sizeFacet)
                    )
                )
        }

        // Each new result list hides the progress bar and refreshes the count; the observeOn call
        // keeps the view work on the main thread.
        subscriptions.add(
            FilterManager.filterChangeSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    update(it)
                }
        )

        subscriptions.add(
            FilterManager.callInProgressSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe {
                    manageProgress(it)
                }
        )

        requireView().findViewById<AppCompatButton>(R.id.filtersFragmentClearBtn)
            .setOnClickListener {
                // The flag is set before the unchecking, so it is already on when each uncheck of
                // a checked toggle fires that view's listener, which removes the value and calls
                // FilterManager.update().
                FilterManager.setClearing(true)
                val colorsLayout = requireView().findViewById<FlowLayout>(R.id.filtersFragmentFlowColors)
                (0 until colorsLayout.childCount)
                    .map { colorsLayout.getChildAt(it) as ColorView }
                    .forEach {view ->
                        view.uncheck()
                    }

                val sizesLayout = requireView().findViewById<FlowLayout>(R.id.filtersFragmentFlowSizes)
                (0 until sizesLayout.childCount)
                    .map { sizesLayout.getChildAt(it) as SizeView }
                    .forEach {view ->
                        view.uncheck()
                    }
                // Progress is shown right away; it is hidden when filterChangeSubject next emits
                // or when callInProgressSubject emits false.
                manageProgress(true)
                FilterManager.clear()
            }
        requireView().findViewById<AppCompatButton>(R.id.filtersFragmentValdateBtn)
            .setOnClickListener {
                dismiss()
            }
    }

    override fun onDestroyView() {
        // The subscriptions are made in onViewCreated and their handlers touch this view, so they
        // end with it; clear() leaves the CompositeDisposable usable for a new view.
        subscriptions.clear()
        super.onDestroyView()
    }

    /**
     * The count is read again from FilterManager.getTotalResults() instead of being taken from the
     * list.
     */
    fun update(list: ArrayList<ProductModel>) {
        manageProgress(false)
        requireView().findViewById<AppCompatTextView>(R.id.headerFilterProductsSizeText)
            .text = "${FilterManager.getTotalResults()}"
    }

    /**
     * Uses requireView(), so it throws if called when the fragment has no view.
     */
    fun manageProgress(shouldShow : Boolean) {
        requireView().findViewById<ProgressBar>(R.id.headerFilterProgress)
            .visibility = if (shouldShow) View.VISIBLE else View.GONE

    }

    companion object {

        fun newInstance() : FiltersFragment {
            // The arguments Bundle is empty, so the fragment takes no parameters.
            val args = Bundle()
            val fragment = FiltersFragment()
            fragment.arguments = args
            return fragment
        }

    }



}
