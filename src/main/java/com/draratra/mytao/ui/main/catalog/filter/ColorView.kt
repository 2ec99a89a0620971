/*
 * Draws one colour choice in the filter sheet as a toggle over a colour swatch, and keeps
 * FilterManager's set of filtering colours in step with it. bind stores the facet value, paints
 * the swatch from its hex code, sets the starting check state and only then attaches the listener.
 * From then on, each toggle change adds or removes that value and calls FilterManager.update().
 * getDto and uncheck let the owning screen read the bound value or reset the toggle.
 */
package com.draratra.mytao.ui.main.catalog.filter

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.ToggleButton

import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.FilterManager
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.utils.AppUtils

class ColorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Set by bind; calling getDto or toggling before bind throws, since the lateinit field is
     * still unset.
     */
    private lateinit var model : FacetValueDTO

    fun getDto() : FacetValueDTO  = model

    init {
        inflate(context, R.layout.color_view,this)
    }

     fun bind(colorDTO: FacetValueDTO, selected : Boolean): ColorView {
        model = colorDTO
        setBackgroundColor(colorDTO.code)
        // The check state is set before this bind's listener is attached, so the starting state
        // does not touch FilterManager's set.
        setChecked(selected)
        setCheckChangedListener(CompoundButton.OnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
            if (isChecked) {
                FilterManager.getFilteringColors().add(model)
            } else {
                FilterManager.getFilteringColors().remove(model)
            }
            FilterManager.update()
        })
        return this
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The parent must supply MarginLayoutParams or this cast throws; the margins are 4 dp on
        // every side.
        val params = layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = AppUtils.dpToPx(4)
        params.topMargin = AppUtils.dpToPx(4)
        params.leftMargin = AppUtils.dpToPx(4)
        params.rightMargin = AppUtils.dpToPx(4)
    }

     private fun setBackgroundColor(color: String) : ColorView {
         try {
             // The code must be bare hex, for example "FF0000", which becomes "#FF0000";
             // parseColor throws on any other text, and the catch then hides the whole view.
             val parsedColor = Color.parseColor("#$color")
             findViewById<View>(R.id.colorView).setBackgroundColor(AppUtils.stripAlpha(parsedColor))
         } catch (e : Exception) {
             e.printStackTrace()
             visibility = GONE
         }
         return this
    }

    private fun setChecked(checked: Boolean): ColorView {
        val toggle = findViewById<ToggleButton>(R.id.colorViewToggle)
        toggle.isChecked = checked
        return this
    }

    fun setCheckChangedListener(listener: CompoundButton.OnCheckedChangeListener) {
        findViewById<ToggleButton>(R.id.colorViewToggle).setOnCheckedChangeListener(listener)
    }

    fun uncheck() {
        val toggle = findViewById<ToggleButton>(R.id.colorViewToggle)
        toggle.isChecked = false
    }

}
