package com.dorsafen.goalswizard.ui.main.journal.diary

/** What the picture rows of AddDiaryPicturesAdapter ask of the diary screen. */
interface PictureItemClickListener {
    /** Delete was tapped on the picture at position; by default it goes to onDeleteClick. */
    fun deleteItem(position: Int) {
        onDeleteClick(position)
    }

    /** The add-picture slot was tapped. */
    fun addPicture() {}

    /** Delete was tapped on item (the picture's position in the list). */
    fun onDeleteClick(item: Any) {}
}
