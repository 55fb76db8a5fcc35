package com.dorsafen.goalswizard.wizard.database.models

/**
 * How an object is shared with a collaborator; None is unshared.
 */
enum class ShareOption {
    None,
    Share,
    Collaborate,
    Assign
}
