/*
 * Supplies a factory that builds a RecorderViewModel whatever class is asked for, so callers
 * should request only RecorderViewModel.
 */
package com.dorsafen.goalswizard.ui.main.voicerecord.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dorsafen.goalswizard.ui.main.voicerecord.recorder.RecorderViewModel

object InjectorUtils {

    fun provideRecorderViewModelFactory(): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = RecorderViewModel() as T
    }
}
