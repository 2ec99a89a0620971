/*
 * Presents a list of related categories in a bottom sheet dialog that opens fully expanded.
 * newInstance stores the list in the arguments, and onViewCreated reads it back, gives it to a
 * RelativeCategoryAdapter and attaches that adapter to the RecyclerView. Tapping a category passes
 * it to the parent fragment when that parent is a ProductListFragment, then closes the sheet. The
 * header cancel button only closes the sheet, and the header progress bar is switched through
 * manageProgress.
 */
package com.draratra.mytao.ui.main.catalog.products

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.model.ProductModel
import com.draratra.mytao.data.api.catalog.model.RelativeCategoryModel
import com.draratra.mytao.ui.main.catalog.RelativeCategoryAdapter

class RelativeCategoriesFragment : BottomSheetDialogFragment() {
    companion object {
        val ARGS_RELATIVECATEGORIES = "ARGS_RELATIVECATEGORIES"

        fun newInstance(relativeCategories: ArrayList<RelativeCategoryModel>): RelativeCategoriesFragment {
            val args = Bundle()
            args.putParcelableArrayList(ARGS_RELATIVECATEGORIES, relativeCategories)
            val fragment = RelativeCategoriesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Clicks are ignored while the fragment has no context. A null category still dismisses the
     * sheet without telling the parent, and a parent of any other type is skipped without notice.
     */
    internal val adapter = RelativeCategoryAdapter { relativeCategory ->
        context?.let {
            relativeCategory?.let {
                (parentFragment as? ProductListFragment)?.loadSelectedRelativeCategory(it)
            }
            dismiss()
        }
    }

    lateinit var relativeCategories: ArrayList<RelativeCategoryModel>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Open the bottom sheet fully expanded
        dialog?.setOnShowListener { dialog ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            // The listener runs when the dialog is shown, so by then the sheet view with the
            // Material id design_bottom_sheet exists. STATE_EXPANDED opens the sheet past its
            // collapsed peek height.
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)
            bottomSheetBehavior.state = (BottomSheetBehavior.STATE_EXPANDED)
        }
        return inflater.inflate(R.layout.relative_categories_fragment, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // The !! throws if the arguments lack this key, so the fragment has to be created
            // through newInstance.
            relativeCategories = it.getParcelableArrayList(ARGS_RELATIVECATEGORIES)!!

            this.adapter.items = relativeCategories

            requireView().findViewById<RecyclerView>(R.id.relativeCategoriesFragmentRV).layoutManager =
                LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.relativeCategoriesFragmentRV).adapter = adapter
        }

        // The cancel button is wired even when the arguments are null, in which case no adapter is
        // attached to the list.
        requireView().findViewById<AppCompatTextView>(R.id.tvHeaderCancel).setOnClickListener { dismiss() }
    }

    /**
     * Calling update only hides the progress bar.
     */
    fun update(list: ArrayList<ProductModel>) {
        manageProgress(false)
    }

    /**
     * requireView throws if this is called before the view is created or after it is destroyed.
     */
    fun manageProgress(shouldShow: Boolean) {
        if (shouldShow) requireView().findViewById<ProgressBar>(R.id.headerFilterProgress).visibility =
            View.VISIBLE else requireView().findViewById<ProgressBar>(R.id.headerFilterProgress).visibility = View.GONE
    }
}
