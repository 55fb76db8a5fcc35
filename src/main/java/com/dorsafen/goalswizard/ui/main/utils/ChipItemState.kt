package com.dorsafen.goalswizard.ui.main.utils

/**
 * How an activity chip looks: plain, with a picture, completed (with or without a picture), or on
 * hold.
 */
enum class ChipItemState {
    Default,
    Picture,
    PictureDone,
    Done,
    Hold
}
