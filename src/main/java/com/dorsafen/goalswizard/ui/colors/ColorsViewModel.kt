package com.dorsafen.goalswizard.ui.colors

import android.graphics.Color
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.ApplicationUtil

/**
 * The colour picker: the variant's picker colours and the picked one, held as its index in
 * [originalColors] (null: none). Models store a colour as text, "#RRGGBB" ("" for none).
 */
class ColorsViewModel : ViewModel() {
    val originalColors: List<Int> = ApplicationUtil.color.pickerColors()

    val colorLiveData = MutableLiveData<Int?>()

    /** Selects the stored colour, or nothing when it is empty, unreadable or not one of the picker colours. */
    fun selectColor(color: String?) {
        colorLiveData.value = color?.takeIf { it.isNotEmpty() }?.let {
            runCatching { colorFromString(it) }.getOrNull()?.let { color ->
                originalColors.indexOf(color).takeIf { idx -> idx >= 0 }
            }
        }
    }

    fun selectedColor(): Int? = colorLiveData.value?.let { originalColors.getOrNull(it) }

    fun selectedColorToSave(): String = selectedColor()?.let { String.format("#%06X", 0xFFFFFF and it) } ?: ""

    fun colorFromString(color: String): Int = Color.parseColor(color)
}
