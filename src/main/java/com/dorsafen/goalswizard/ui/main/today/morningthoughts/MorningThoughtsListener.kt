package com.dorsafen.goalswizard.ui.main.today.morningthoughts

/**
 * What the morning-thoughts rows report: a tap on a section's title, focus moving off an item, and
 * the add key on an item (to-do items report Long.MAX_VALUE as their section).
 */
interface MorningThoughtsListener {
    fun onSectionClickListener(sectionId: Long)
    fun onFocusChangeListener(sectionId: Long, objectId: Long)
    fun onItemAddClickListener(sectionId: Long, objectId: Long)
}
