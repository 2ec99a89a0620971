/*
 * Supplies ListView rows for a nullable list of Movement items, showing each movement's type,
 * order code, formatted date and amount, plus an icon chosen by type. The currency is fixed for
 * the whole adapter rather than read from each movement, and a null list counts as zero rows. Rows
 * are inflated only when no recycled convertView is given; otherwise each view of the recycled row
 * is looked up again.
 */
package com.draratra.mytao.ui.main.account.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.user.model.Movement
import com.draratra.mytao.utils.MovementType
import com.draratra.mytao.utils.toFormattedDate
import java.math.BigDecimal

class MovementAdapter(private val context: Context, private val movements: List<Movement>?, private val currency: String?) : BaseAdapter() {
    private var layoutInflater: LayoutInflater? = null
    private lateinit var code: TextView
    private lateinit var type: TextView
    private lateinit var amount: TextView
    private lateinit var date: TextView
    private lateinit var typeImageView: ImageView

    override fun getCount(): Int {
        return movements?.size ?: 0
    }

    override fun getItem(i: Int): Any? {
        return movements?.get(i)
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
            rowView = LayoutInflater.from(context).inflate(R.layout.item_history_movement, parent, false)!!
        }
            // These fields are reassigned on each call and point at the current row's views only
            // while it is bound.
            code = rowView.findViewById(R.id.tv_code)
            type = rowView.findViewById(R.id.tv_type)
            amount = rowView.findViewById(R.id.tv_amount)
            date = rowView.findViewById(R.id.tv_date)
            typeImageView = rowView.findViewById(R.id.iv_type_image)
            type.text = movements?.get(position)?.type
            // A code of 123 shows as "N° 123".
            code.text = COMMANDE_NUMBER + movements?.get(position)?.code
            date.text = movements?.get(position)?.date?.toFormattedDate()
            // Whole amounts are shown without decimals, missing amounts as an empty string
            val amountText = if(movements?.get(position)?.amount?.rem(1) == 0.0)
                // Whole amounts drop their decimals, so 40.0 becomes "40" while 12.5 stays "12.5".
                // The adapter's currency is then appended after a space.
                movements?.get(position)?.amount?.let { BigDecimal(it.toString()).intValueExact().toString() }
            else movements?.get(position)?.amount?.toString() ?: ""
            amount.text = amountText + SPACE + currency
            // Types are compared with the MovementType names exactly, with no case change, and MAG
            // and WEB each get their own drawable.
            if(movements?.get(position)?.type == MovementType.MAG.toString()) {
                typeImageView.setImageResource(R.drawable.menu_notification_center)
            } else if(movements?.get(position)?.type == MovementType.WEB.toString()) {
                typeImageView.setImageResource(R.drawable.menu_account)
            }
        return rowView!!
    }

    companion object {
        private const val COMMANDE_NUMBER = "N° "
        private const val SPACE = " "
    }
}
