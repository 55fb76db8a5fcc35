/*
 * share first takes the subject. For OnlyText it sends the body at once. Otherwise it waits for
 * the owner to hand over a view through the callback, renders that view to a PNG and sends it,
 * adding the body only for ImageAndText. In both paths socialShareContentReady runs after the
 * chooser has been started.
 */
package com.dorsafen.goalswizard.ui.main.sendprint

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import java.io.File

/** Hands a screen's subject, text and picture to the Android share sheet (from which it can be sent or printed). */
object SendPrintManager {

    fun interface ViewCallback {
        fun onResult(view: View?)
    }

    fun share(activity: Activity, owner: SocialShareInterface, type: SendPrintTypes) {
        // A null subject becomes empty; the subject also titles the chooser.
        val subject = owner.socialShareMessageSubject() ?: ""
        if (type == SendPrintTypes.OnlyText) {
            send(activity, subject, owner.socialShareMessageBody(false), null)
            owner.socialShareContentReady()
            return
        }
        owner.socialShareView { view ->
            val image = view?.let { pictureOf(activity, it) }
            val body = if (type == SendPrintTypes.ImageAndText) owner.socialShareMessageBody(false) else null
            send(activity, subject, body, image)
            owner.socialShareContentReady()
        }
    }

    private fun pictureOf(activity: Activity, view: View): Uri? {
        if (view.width == 0 || view.height == 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Fills with white first so transparent parts of the view are not left transparent in the
        // PNG.
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        val folder = File(activity.cacheDir, "share").apply { mkdirs() }
        // The file name is the same every time, so each share overwrites the last picture.
        val file = File(folder, "share.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return FileProvider.getUriForFile(activity, "${activity.packageName}.provider", file)
    }

    private fun send(activity: Activity, subject: String, body: String?, image: Uri?) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = if (image != null) "image/png" else "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            body?.let { putExtra(Intent.EXTRA_TEXT, it) }
            image?.let {
                putExtra(Intent.EXTRA_STREAM, it)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        activity.startActivity(Intent.createChooser(intent, subject))
    }
}
