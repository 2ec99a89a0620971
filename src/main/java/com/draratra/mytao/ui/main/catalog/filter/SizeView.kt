/*
 * Draws one size choice in the filter sheet as a labelled toggle and keeps FilterManager's set of
 * filtering sizes in step with it. bind stores the facet value, labels the toggle with its title
 * and sets the starting check state before attaching the listener. After that, each toggle change
 * adds or removes the value and calls FilterManager.update(). The setters return this so they can
 * be chained, and uncheck lets the filter sheet reset the toggle.
 */
package com.draratra.mytao.ui.main.catalog.filter

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.ToggleButton

import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.FilterManager
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.utils.AppUtils

class SizeView@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private lateinit var model : FacetValueDTO

    fun getDto() : FacetValueDTO  = model

    init {
        inflate(context, R.layout.size_view, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The parent must supply MarginLayoutParams or this cast throws; each side gets a 4 dp
        // margin.
        val params = layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = AppUtils.dpToPx(4)
        params.topMargin = AppUtils.dpToPx(4)
        params.leftMargin = AppUtils.dpToPx(4)
        params.rightMargin = AppUtils.dpToPx(4)
    }

    fun setText(text : String) : SizeView {
        val toggle = findViewById<ToggleButton>(R.id.sizeViewToggle)
        toggle.text = text
        // A ToggleButton shows textOn or textOff depending on its state, so all three are set to
        // keep the same label whether it is checked or not.
        toggle.textOn = text
        toggle.textOff = text
        return this
    }

    fun setChecked(checked: Boolean) : SizeView {
        val toggle = findViewById<ToggleButton>(R.id.sizeViewToggle)
        toggle.isChecked = checked
        return this
    }


    fun setCheckChangedListener(listener: CompoundButton.OnCheckedChangeListener): SizeView {
        findViewById<ToggleButton>(R.id.sizeViewToggle).setOnCheckedChangeListener(listener)
        return this
    }

    fun bind(sizeDTO: FacetValueDTO, selected: Boolean) : SizeView {
        model = sizeDTO
        setText(sizeDTO.title)
        // Set before the listener below is attached, so binding with selected = true does not add
        // the value a second time.
        setChecked(selected)
        setCheckChangedListener(CompoundButton.OnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                // The listener reads the model field, so it acts on whatever value was bound last.
                FilterManager.getFilteringSizes().add(model)
            } else {
                FilterManager.getFilteringSizes().remove(model)
            }
            FilterManager.update()
        })
        return this
    }

    fun uncheck() {
        val toggle = findViewById<ToggleButton>(R.id.sizeViewToggle)
        toggle.isChecked = false
    }

}
