package com.dorsafen.goalswizard.ui.main.voicerecord.player

import com.dorsafen.goalswizard.wizard.database.models.File

/** What a PlayerAdapter row tells its screen; each screen overrides the calls it needs. */
interface PlayerClickListener {
    /** Play was tapped on a row. */
    fun onPlayClick() {}

    /** A record is being deleted; the screen shows its progress bar until its list updates. */
    fun showProgressBar() {}

    /** The record file was deleted. */
    fun deleteItem(file: File) {}

    /** The row at position was tapped. */
    fun onItemClick(position: Int) {}
}
