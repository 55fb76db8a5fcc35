/*
 * Runnable whose run calls an AddDiaryFragment method with the held fragment, on whatever thread
 * runs it.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda15(private val `fragment`: AddDiaryFragment) : Runnable {
  override fun run() {
        AddDiaryFragment.`$r8$lambda$5EEyPCKR4exir3qI8KopbKbGQoc`(fragment)
      }
}
