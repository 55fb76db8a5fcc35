package com.dorsafen.goalswizard.ui.main.voicerecord.recorder

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.ui.main.voicerecord.util.FileDirectory
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Note
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Records voice notes for a diary entry ("diary") or a note ("note") with MediaRecorder. A record
 * is written under FileDirectory.audioDirectory; when it stops, saveAudio() gives its name and the
 * screen calls saveFile to store it as an audio File of the object. Recording for an object not
 * stored yet (id 0) first creates it and posts it to newDiary / newNote.
 */
class RecorderViewModel : ViewModel() {

    private var objectId: Long = 0L
    private var objectType: String = "diary"
    private val objectIdLiveData = MutableLiveData<Long>()

    /** The audio records of the object. */
    val dataSetLiveData: LiveData<List<File>> = objectIdLiveData.switchMap { id ->
        File.findLive(buildQuery("file", "modelType = ? AND modelId = ? AND fileType = ?", arrayOf(fileModelType(), id, "audio")))
    }

    /** The current record's length, "m:ss". */
    val recordingTime = MutableLiveData("0:00")

    /** The loudest level since the last reading, while recording. */
    val maxAmplitude = MutableLiveData<Int?>()

    val newDiary = MutableLiveData<Diary?>()
    val newNote = MutableLiveData<Note?>()

    private val savedAudio = MutableLiveData<String?>()

    private var recorder: MediaRecorder? = null
    private var recordName: String? = null
    private var timerJob: Job? = null

    /** The object's audio records as last loaded. */
    val audioList: List<File>
        get() = dataSetLiveData.value ?: emptyList()

    /** objectType is "diary" or "note". */
    fun initialize(objectId: Long, objectType: String) {
        this.objectId = objectId
        this.objectType = objectType
        objectIdLiveData.value = objectId
    }

    /** The File modelType of the object's records: diary records are "journal" files. */
    private fun fileModelType(): String = if (objectType == "diary") "journal" else objectType

    /** The name of a stopped record, until the screen has saved it. */
    fun saveAudio(): MutableLiveData<String?> = savedAudio

    fun startRecording() {
        if (recorder != null) return
        val context = ApplicationUtil.appContext ?: return
        val name = "${System.currentTimeMillis()}_audio_record.m4a"
        @Suppress("DEPRECATION")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(FileDirectory.audioFile(name).absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            e.printStackTrace()
            mediaRecorder.release()
            return
        }
        recorder = mediaRecorder
        recordName = name
        recordingTime.value = "0:00"
        val start = System.currentTimeMillis()
        timerJob = viewModelScope.launch {
            while (true) {
                delay(100)
                val seconds = (System.currentTimeMillis() - start) / 1000
                val time = "%d:%02d".format(seconds / 60, seconds % 60)
                if (recordingTime.value != time) recordingTime.value = time
                try { maxAmplitude.value = recorder?.maxAmplitude } catch (e: IllegalStateException) { }
            }
        }
    }

    /** Stops recording; noSave true drops the record instead of giving it to saveAudio(). */
    fun stopRecording(noSave: Boolean) {
        timerJob?.cancel()
        timerJob = null
        val mediaRecorder = recorder ?: return
        val name = recordName
        recorder = null
        recordName = null
        var recorded = true
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            recorded = false
        }
        mediaRecorder.release()
        recordingTime.value = "0:00"
        if (name == null) return
        if (noSave || !recorded) FileDirectory.audioFile(name).delete() else savedAudio.postValue(name)
    }

    /**
     * Stores the record audioName as an audio File of modelType for the object, creating the
     * diary or note first when it is not stored yet.
     */
    fun saveFile(context: Context, modelType: String, audioName: String) {
        viewModelScope.launch {
            if (objectId == 0L) {
                if (objectType == "note") {
                    val note = Note()
                    objectId = note.save().await()
                    newNote.postValue(note)
                } else {
                    val diary = Diary()
                    objectId = diary.save().await()
                    newDiary.postValue(diary)
                }
                objectIdLiveData.value = objectId
            }
            File(modelId = objectId, modelType = modelType, fileType = "audio", localAudioFileUrl = audioName).save().await()
        }
    }

    override fun onCleared() {
        stopRecording(true)
        super.onCleared()
    }
}
