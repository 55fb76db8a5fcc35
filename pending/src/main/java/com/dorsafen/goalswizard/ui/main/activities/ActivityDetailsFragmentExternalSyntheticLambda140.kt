package com.dorsafen.goalswizard.ui.main.activities

import android.content.DialogInterface
import android.os.Bundle

// D8 desugaring generated class: adapts lambda140(Landroid/os/Bundle;Landroid/content/DialogInterface;I)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/content/DialogInterface$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;Landroid/os/Bundle;)V
class ActivityDetailsFragmentExternalSyntheticLambda140(@JvmField val fragment: ActivityDetailsFragment, @JvmField val bundle: Bundle?) : DialogInterface.OnClickListener {
    /**
     * The bundle was captured at construction and may be null; which identifies the pressed dialog
     * button and passes through unchanged.
     */
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        fragment.lambda140(bundle, dialogInterface, which)
    }
}
