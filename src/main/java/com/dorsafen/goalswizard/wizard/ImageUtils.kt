package com.dorsafen.goalswizard.wizard

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.dorsafen.goalswizard.wizard.database.models.File
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

private var picasso: Picasso? = null

/** One Picasso for the app, built from the application context. */
private fun picasso(context: Context): Picasso =
    picasso ?: Picasso.Builder(context.applicationContext).build().also { picasso = it }

/**
 * Shows an object's picture in [imageView]: the bitmap already at hand, else the file's picture from
 * its url, else the drawable [resId] when given. [onImageLoad] tells whether a picture was shown.
 */
fun loadImage(
    context: Context?,
    imageFileName: File?,
    imageBaseString: Bitmap?,
    resId: Int? = null,
    imageView: ImageView,
    onImageLoad: ((Boolean) -> kotlin.Unit)? = null
) {
    val url = imageFileName?.url
    when {
        imageBaseString != null -> {
            imageView.setImageBitmap(imageBaseString)
            onImageLoad?.invoke(true)
        }
        context != null && !url.isNullOrEmpty() -> {
            val request = picasso(context).load(url)
            resId?.let { request.error(it) }
            request.into(imageView, object : Callback {
                override fun onSuccess() {
                    onImageLoad?.invoke(true)
                }

                override fun onError(e: Exception?) {
                    onImageLoad?.invoke(false)
                }
            })
        }
        else -> {
            resId?.let { imageView.setImageResource(it) }
            onImageLoad?.invoke(false)
        }
    }
}

@JvmName("loadImageWith")
fun Context?.loadImage(
    imageFileName: File?,
    imageBaseString: Bitmap?,
    resId: Int? = null,
    imageView: ImageView,
    onImageLoad: ((Boolean) -> kotlin.Unit)? = null
) = loadImage(this, imageFileName, imageBaseString, resId, imageView, onImageLoad)

/** Stops a picture load still running for this view, so a recycled row does not get the old picture. */
fun ImageView.cancelImageLoad() {
    picasso(context).cancelRequest(this)
}
