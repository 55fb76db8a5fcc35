package com.dorsafen.goalswizard.GPT

/**
 * How a request to the goal assistant ended: Success with usable results, Empty when the answer held nothing to
 * use, Error when the answer could not be read, Failure when no answer came (network or service error).
 */
enum class GPTResponse {
    Success,
    Empty,
    Error,
    Failure
}
