package com.dorsafen.goalswizard.datamodels

/** The plans the upgrade screens sell: Pro monthly or yearly, Premium, and Premium's base offer. */
enum class SubscriptionPlan {
    Monthly,
    Yearly,
    Premium,
    PremiumBase
}
