package com.dorsafen.goalswizard.wizard

/**
 * An error the user can be shown: message is the text, code tells the kind (-1 for "not
 * initialized").
 */
class WizardException(val code: Int, override val message: String) : Exception(message)
