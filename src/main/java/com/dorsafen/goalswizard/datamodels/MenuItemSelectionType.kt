package com.dorsafen.goalswizard.datamodels

/**
 * How the options of a display-options section are chosen: one of them (a sort order) or any
 * number (filters, parts to include).
 */
enum class MenuItemSelectionType {
    Single,
    Multi
}
