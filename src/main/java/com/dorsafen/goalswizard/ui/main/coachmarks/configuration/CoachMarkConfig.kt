/*
 * Holds the text style that CoachMarkSequence reads when it builds each mark's text.
 */
package com.dorsafen.goalswizard.ui.main.coachmarks.configuration

import android.app.Activity
import com.dorsafen.goalswizard.ui.main.coachmarks.utility.TypeFace

/** How a sequence shows its marks' text. */
class CoachMarkConfig(val activity: Activity) {

    /**
     * NORMAL until setInfoTextTypeface changes it; other code can only read it.
     */
    var infoTextTypeface: TypeFace = TypeFace.NORMAL
        private set

    fun setInfoTextTypeface(typeFace: TypeFace) {
        infoTextTypeface = typeFace
    }
}
