package com.dorsafen.goalswizard.ui.main.journal

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Shared by the journal screen and its pages. */
class JournalViewModel : ViewModel() {

    /** True while the Notes page is the one shown. */
    var isNotes: Boolean = false

    /** Rows for a page that shows tasks, grouped as TaskAdapter takes them; no journal page fills it. */
    val dataSetLiveData = MutableLiveData<Map<String, List<Any>>?>()
}
