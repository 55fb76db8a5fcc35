package com.dorsafen.goalswizard.wizard.database.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.io.ByteArrayOutputStream

/**
 * A picture or audio record attached to an object (modelType "goal", "activity", "note", "journal",
 * with modelId its objectId). A picture is kept in data as PNG bytes; url is set once the server
 * holds the file.
 */
@Entity(tableName = "file")
class File(
    var modelId: Long = 0,
    var modelType: String? = null,
    @PrimaryKey(autoGenerate = true) override var objectId: Long = 0,
    /** "audio" for a voice record; a picture otherwise. */
    var fileType: String? = null,
    var url: String? = null,
    var localAudioFileUrl: String? = null,
    var data: ByteArray? = null
) : DataModel() {

    /** A new file for the object of type objectType with id objectId. */
    @Ignore
    constructor(objectId: Long, objectType: String) : this(modelId = objectId, modelType = objectType)

    /** A new file for the object of type documentType with id ownerId. */
    @Ignore
    constructor(documentType: String, ownerId: Long) : this(modelId = ownerId, modelType = documentType)

    @set:JvmName("bitmap")
    var bitmap: Bitmap?
        get() = data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        set(value) {
            data = value?.let {
                val stream = ByteArrayOutputStream()
                it.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }
        }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }

    /**
     * The picture, with its corners rounded by cornerRadius pixels when that is above 0. Throws
     * when the file holds no picture.
     */
    fun toBitmap(cornerRadius: Int = 0): Bitmap {
        val bitmap = bitmap ?: throw IllegalStateException("File $objectId holds no picture")
        if (cornerRadius <= 0) return bitmap
        val rounded = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(rounded)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return rounded
    }

    companion object : ModelCompanion<File>(File::class)
}
