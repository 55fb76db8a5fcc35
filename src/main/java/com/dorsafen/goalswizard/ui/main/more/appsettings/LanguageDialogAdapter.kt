/*
 * Turns an array of strings into single-choice rows, each a label with a radio button that is
 * checked only at selectedPosition. Tapping a row moves selectedPosition to it, reports the
 * position to the listener, and redraws the list so the checked mark follows the tap.
 */
package com.dorsafen.goalswizard.ui.main.more.appsettings

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView
import com.dorsafen.goalswizard.R

class LanguageDialogAdapter(
    ctx: Context,
    private val textList: Array<String>,
    private var selectedPosition: Int,
    private val languageItemClickListener: LanguageItemClickListener
) : BaseAdapter() {

    var inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(ctx)
    }

    override fun getCount(): Int {
        return textList.size
    }

    override fun getItem(i: Int): Any {
        return textList[i]
    }

    override fun getItemId(i: Int): Long {
        // Every row reports the same ID.
        return 0
    }


    @SuppressLint("DefaultLocale", "ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on each call, and convertView is never reused.
        val view = inflater.inflate(R.layout.item_language_dialog, parent, false)
        val holder = ViewHolder()
        holder.textName = view.findViewById(R.id.setting_dialog_text)
        holder.settingDialogRadiobutton = view.findViewById(R.id.settings_dialog_radiobutton)

        holder.textName!!.text = textList[position]
        // If selectedPosition matches no index, for example -1, no row starts checked.
        holder.settingDialogRadiobutton!!.isChecked = selectedPosition == position
        view.setOnClickListener {
            // The position is updated before notifyDataSetChanged so the redraw sees it: with row
            // 1 checked, tapping row 2 unchecks row 1 and checks row 2.
            selectedPosition = position
            languageItemClickListener.onItemClick(position)
            notifyDataSetChanged()
        }
        return view
    }

    class ViewHolder {
        var textName: TextView? = null
        var settingDialogRadiobutton: RadioButton? = null
    }


}
