package com.dorsafen.goalswizard.datamodels

/**
 * The kind of a limited-time offer: Intro for an account that never subscribed, Resubscribe for
 * one whose subscription ended.
 */
enum class OfferType {
    Intro,
    Resubscribe
}
