/*
 * Supplies ListView rows for a nullable list of Credit items, where a null list counts as zero
 * rows. Each row is one text built from a fixed phrase, the amount, the currency and the formatted
 * end date. A row is inflated only when no recycled convertView is passed in.
 */
package com.draratra.mytao.ui.main.account.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.user.model.Credit
import com.draratra.mytao.utils.toFormattedDate
import java.math.BigDecimal

class CreditNoteAdapter(private val context: Context, private val credits: List<Credit>?) : BaseAdapter() {
    private var layoutInflater: LayoutInflater? = null
    private lateinit var credit: TextView

    override fun getCount(): Int {
        return credits?.size ?: 0
    }

    override fun getItem(i: Int): Any? {
        return credits?.get(i)
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rowView = convertView
        if (layoutInflater == null) {
            layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.credit_note_item, parent, false)!!
        }
            // credit is re-bound on every call, so it refers to the row being filled only during
            // this call.
            credit = rowView.findViewById(R.id.tv_credit)
            credits?.get(position)?.let {
                // Overwrites the Credit's own currency, so later bindings of the same item find
                // the symbol already set.
                if(it.currency == EUR_TEXT) it.currency = EUR_SYMBOL

            }
            // Whole amounts are shown without decimals, missing amounts as an empty string
            val amount = if(credits?.get(position)?.amount?.rem(1) == 0.0)
                // For example, 15.0 passes the rem check and BigDecimal("15.0").intValueExact()
                // yields "15", while 15.5 takes the else branch and shows "15.5". Whole values
                // outside the Int range make intValueExact throw.
                credits?.get(position)?.amount?.let { BigDecimal(it.toString()).intValueExact().toString() }
            else credits?.get(position)?.amount?.toString() ?: ""
            val currency = credits?.get(position)?.currency
            val date = credits?.get(position)?.endDate?.toFormattedDate()

            // Joined as phrase, amount and currency, then the valid-until phrase and date inside
            // parentheses, all separated by single spaces.
            credit.text = context.getString(R.string.have_some) + SPACE + amount + SPACE + currency + SPACE + OPEN_PARENTHESIS + context.getString(R.string.valid_until) + SPACE + date + CLOSE_PARENTHESIS
        return rowView!!
    }

    companion object {
        private const val SPACE = " "
        private const val OPEN_PARENTHESIS = "("
        private const val CLOSE_PARENTHESIS = ")"
        private const val EUR_TEXT = "EUR"
        private const val EUR_SYMBOL = "€"
    }
}
