package com.dorsafen.goalswizard.wizard.database.models

import android.graphics.Bitmap
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import com.dorsafen.goalswizard.wizard.database.newlifechart.NewLifeChart

/**
 * A journal entry. messageDate is "MM/dd/yyyy" and messageTime "h:mm a", as the entry screens
 * write them.
 */
@Entity(tableName = "diary")
class Diary : DataModel(), IShareObject {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var messageSubject: String? = null
    var messageBody: String? = null
    var messageDate: String? = null
    var messageTime: String? = null
    var goalId: Long = 0
    var taskId: Long = 0
    var tagIds: List<Long> = emptyList()

    @Ignore
    var image: MutableList<Bitmap> = mutableListOf()
    @Ignore
    var imageFile: MutableList<File> = mutableListOf()
    @Ignore
    var audioList: MutableList<File> = mutableListOf()
    @Ignore
    var emotionsMeter: EmotionsMeter? = null
    @Ignore
    var newLifeChart: NewLifeChart? = null
    @Ignore
    var tagsDisplayValue: String? = null
    @Ignore
    override var shareObjects: List<ShareObject> = emptyList()

    override fun modelID() = objectId

    override fun modelType() = "journal"

    override fun shareName() = messageSubject ?: ""

    companion object : ModelCompanion<Diary>(Diary::class) {
        /** The entry as text to share: subject, date and time, then the body. */
        fun textOfDiary(diary: Diary, isHTML: Boolean): String {
            val br = if (isHTML) "<br>" else "\n"
            var text = if (isHTML) "<b>${diary.messageSubject ?: ""}</b>" else diary.messageSubject ?: ""
            text += br + listOfNotNull(diary.messageDate, diary.messageTime).joinToString(" ")
            if (!diary.messageBody.isNullOrEmpty()) {
                text += br + if (isHTML) diary.messageBody!!.replace("\n", "<br>") else diary.messageBody
            }
            return text + br
        }
    }
}
