/*
 * Shows a diary entry's pictures in a RecyclerView, followed by a single add-picture button slot.
 * setData replaces the list and refreshes every row. getItemViewType picks the button for the
 * position equal to the list size, and onCreateViewHolder inflates the matching layout. Each
 * holder's onBind reads the adapter's shared list and forwards delete or add taps to the listener
 * passed to the constructor.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.AddDiaryAddPictureItemBinding
import com.dorsafen.goalswizard.databinding.AddDiaryPictureItemBinding
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.loadImage

class AddDiaryPicturesAdapter(
    private var clickListener: PictureItemClickListener
) : RecyclerView.Adapter<AddDiaryPicturesAdapter.PicturesViewHolder>() {

    /**
     * Holds Bitmap or File items; an item of any other type binds with no image but still gets a
     * delete handler.
     */
    private var data: List<Any> = ArrayList()

    companion object {
        const val PICTURE_ITEM = 1
        const val ADD_PICTURE = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PicturesViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == PICTURE_ITEM) {
            val binding: AddDiaryPictureItemBinding =
                AddDiaryPictureItemBinding.inflate(inflater, parent, false)
            AddDiaryPicturesViewHolder(binding)
        } else {
            val binding: AddDiaryAddPictureItemBinding =
                AddDiaryAddPictureItemBinding.inflate(inflater, parent, false)
            AddDiaryAddPicturesViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: PicturesViewHolder, position: Int) {
        holder.onBind(position)
    }

    // One extra trailing slot for the add-picture button, shown only when there are pictures
    override fun getItemCount(): Int {
        return if (data.size > 0) {
            data.size + 1
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {
        // With three items, positions 0 to 2 are pictures and position 3, which equals data.size,
        // is the button.
        return if (position == data.size) {
            ADD_PICTURE
        } else {
            PICTURE_ITEM
        }
    }

    fun setData(bitmapList: List<Any>) {
        data = bitmapList
        // With no diffing, every visible row is rebound, so each delete handler picks up its
        // position in the new list.
        notifyDataSetChanged()
    }

    inner class AddDiaryPicturesViewHolder(
        binding: AddDiaryPictureItemBinding
    ) : PicturesViewHolder(binding.root) {

        private val labelPicture: ImageView = binding.addDiaryPicturesItemImg
        private val actionDeletePicture: ImageView = binding.deletePicturesItemImg

        override fun onBind(position: Int) {
            when (val item = data[position]) {
                is Bitmap -> {
                    labelPicture.setImageBitmap(item)
                }
                is File -> {
                    // Files go through the shared loadImage extension, which also receives the
                    // file's bitmap form.
                    itemView.context.loadImage(item, item.toBitmap(), imageView = labelPicture)
                }
            }

            actionDeletePicture.setOnClickListener {
                // The position is captured at bind time, so it matches the list only until the
                // next setData call rebinds the rows.
                clickListener.deleteItem(position)
            }
        }
    }

    inner class AddDiaryAddPicturesViewHolder(
        binding: AddDiaryAddPictureItemBinding
    ) : PicturesViewHolder(binding.root) {

        private val actionAddPicture: Button = binding.addPictureBtn

        override fun onBind(position: Int) {
            actionAddPicture.setOnClickListener {
                clickListener.addPicture()
            }
        }
    }

    /**
     * Gives both layouts one holder type, so onBindViewHolder can call onBind without checking the
     * view type.
     */
    abstract class PicturesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun onBind(position: Int)
    }
}
