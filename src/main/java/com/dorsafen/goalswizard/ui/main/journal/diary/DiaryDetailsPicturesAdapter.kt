/*
 * Shows the pictures of one diary entry, one per row. The row count comes from imageFile, and each
 * bound row hands loadImage both the file at that position and the bitmap at the same position in
 * image. The two lists are matched only by index.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.DiaryDetailsPictureItemBinding
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.loadImage

/** The pictures of a diary entry (its imageFile, with the bitmaps already read in image). */
class DiaryDetailsPicturesAdapter(
    private val diary: Diary
) : RecyclerView.Adapter<DiaryDetailsPicturesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(DiaryDetailsPictureItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // image may be shorter than imageFile; getOrNull then passes null for that position
        // instead of throwing.
        loadImage(
            holder.itemView.context,
            diary.imageFile[position],
            diary.image.getOrNull(position),
            imageView = holder.binding.diaryDetailsPictureImg
        )
    }

    override fun getItemCount(): Int = diary.imageFile.size

    class ViewHolder(val binding: DiaryDetailsPictureItemBinding) : RecyclerView.ViewHolder(binding.root)
}
