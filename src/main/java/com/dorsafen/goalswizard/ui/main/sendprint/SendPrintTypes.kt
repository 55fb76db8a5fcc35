package com.dorsafen.goalswizard.ui.main.sendprint

/** What a screen is sent as: its text, a picture of it, or both. */
enum class SendPrintTypes {
    OnlyText,
    OnlyImage,
    ImageAndText
}
