/*
 * Holds a ColorPickerAdapter rather than a fragment, so each nullable Int goes with that adapter
 * to a static ActivityDetailsFragment method, whose result is returned.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.ui.colors.ColorPickerAdapter

class ActivityDetailsFragmentLambda69(@JvmField val adapter: ColorPickerAdapter) :
    Function1<Int?, Any?> {
    override operator fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$BinhiGUV2BbofVSzzvaCLe46R78`(adapter, value)
    }
}
