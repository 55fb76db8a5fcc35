package com.dorsafen.goalswizard.wizard

/**
 * A command pushed by the server over the socket: its code, its data, and the action ("sync").
 */
data class NetworkCommand(val code: Int, val data: Any?, val action: String)
