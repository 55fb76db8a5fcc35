package com.dorsafen.goalswizard.ui.main.more.pin

/** What the PIN screen does with the 4 digits: check them (Enter), store them (New), check before a new one (Old), or check and remove the PIN (Disable). */
enum class SetPinType {
    Enter,
    New,
    Old,
    Disable
}
