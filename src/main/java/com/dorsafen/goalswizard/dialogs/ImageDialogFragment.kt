/*
 * Shows a dialog where the user takes a photo, picks one from the gallery or deletes the current
 * image of the File held in fileLiveData. Both image sources go through activity result launchers
 * registered in onViewCreated, and their results feed saveImage. saveImage either hands the bitmap
 * to the shared FilesViewModel when the File has no owner id yet, or replaces the stored File for
 * that owner. The observer on fileLiveData shows the image and the delete button only when the
 * File has a positive objectId. Dismissing clears fileLiveData, so the caller sets it again before
 * each showing.
 */
package com.dorsafen.goalswizard.dialogs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MediatorLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentImageDialogBinding
import com.dorsafen.goalswizard.ui.dispatchTakePictureIntent
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.toBitmap
import com.dorsafen.goalswizard.viewmodels.FilesViewModel
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.loadImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ImageDialogFragment : BaseDialogFragment() {
    private var _binding: FragmentImageDialogBinding? = null
    private val filesViewModel: FilesViewModel by activityViewModels()
    private var requestImageFromGallery: ActivityResultLauncher<Intent>? = null
    private var requestImageCapture: ActivityResultLauncher<Intent>? = null
    private var currentPhotoPath: String? = null
    /**
     * The caller supplies the File being edited here. A null value makes saveImage and delete skip
     * the stored File and makes the observer hide the image.
     */
    val fileLiveData = MediatorLiveData<File>()
    /**
     * Throws a NullPointerException when read before onCreate or after onDestroyView, because
     * _binding is null then.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.showCancelButton(true)
        // Inflated in onCreate rather than onCreateView and handed to the base class as the dialog
        // content.
        _binding = FragmentImageDialogBinding.inflate(LayoutInflater.from(requireActivity()))
        super.setContentLayoutView(binding.root)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requestImageCapture = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The path is set by the tvTake click before the camera starts. If it is still
                // null, nothing is decoded or saved.
                currentPhotoPath?.let {
                    saveImage(java.io.File(it).toBitmap())
                }
            }
        }

        requestImageFromGallery = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val imageUri = result.data?.data
                val bitmap =
                    MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, imageUri)
                if (bitmap != null) {
                    saveImage(bitmap)
                } else {
                    dismiss()
                }
            }
        }

        binding.apply {
            tvTake.setOnClickListener {
                MainActivity.isFromPictureCaptureScreen = true
                dispatchTakePictureIntent(requireContext()).apply {
                    // first is the intent that gets launched, and second is the path that the
                    // result callback later reads as a file and decodes.
                    currentPhotoPath = second
                    requestImageCapture?.launch(first)
                }
            }
            tvChoose.setOnClickListener {
                MainActivity.isFromPictureCaptureScreen = true
                val takeGalleryIntent =
                    Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                requestImageFromGallery?.launch(takeGalleryIntent)
            }
            tvDelete.setOnClickListener {
                delete()
            }
        }
        fileLiveData.observe(viewLifecycleOwner) { file ->
            val isFileExists = file != null && file.objectId > 0
            binding.imageView.visibility = if (isFileExists) View.VISIBLE else View.GONE
            binding.tvDelete.visibility = if (isFileExists) View.VISIBLE else View.GONE
            if (isFileExists)
                context.loadImage(
                    file,
                    file.toBitmap(resources.getDimensionPixelSize(R.dimen.image_view_corners)),
                    imageView = binding.imageView,
                )
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared before the base dismiss, so a later showing of this instance has no File until
        // the caller sets one.
        fileLiveData.value = null
        super.onDismiss(dialog)
    }

    private fun saveImage(bitmap: Bitmap) = GlobalScope.launch(Dispatchers.Main) {
        val file = fileLiveData.value ?: return@launch
        val modelId = file.modelId
        // No saved owner yet: hand the bitmap over to the view model instead of storing it
        if (modelId <= 0) {
            filesViewModel.bitmapLiveData.value = bitmap
            dismiss()
            return@launch
        }
        val modelType = file.modelType
        // The previous stored image is deleted before its replacement is saved. For example,
        // modelId 5 with objectId 12 deletes File 12, then saves a new File for model 5.
        if (file.objectId > 0)
            file.delete().await()

        // The new File takes only the owner id and type from the old one. Awaiting save holds the
        // dismiss until the write finishes.
        File(modelId = modelId, modelType = modelType)
            .apply { this.bitmap = bitmap }
            .save()
            .await()
        dismiss()
    }

    private fun delete() = GlobalScope.launch(Dispatchers.Main) {
        fileLiveData.value?.also {
            // Only stored Files are deleted. The view model's bitmap is cleared along with them.
            if (it.objectId > 0) {
                filesViewModel.bitmapLiveData.value = null
                it.delete().await()
            }
        }
        // Runs whether or not anything was deleted.
        dismiss()
    }

    companion object {
        const val TAG = "ImageDialogFragment"

        @JvmStatic
        fun newInstance() = ImageDialogFragment()
    }
}
