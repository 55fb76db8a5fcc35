package com.dorsafen.goalswizard.ui.main.sendprint

/** A screen that can be sent or printed: its subject, its text and the view its picture is taken of. */
interface SocialShareInterface {

    /** Hands the view to picture to the callback (null: none). */
    fun socialShareView(callback: SendPrintManager.ViewCallback)

    fun socialShareMessageSubject(): String?

    fun socialShareMessageBody(isHTML: Boolean): String?

    /** Called once the content was handed to the share sheet. */
    fun socialShareContentReady() {}
}
