package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.datamodels.OfferType

/**
 * A time-limited purchase offer. It is shown when attempts exceeds appears; duration is how long
 * it runs, in milliseconds.
 */
@Entity(tableName = "limitedOffer")
class LimitedOffer(
    @PrimaryKey(autoGenerate = true) override var objectId: Long = 0,
    var offerType: OfferType = OfferType.Intro,
    var duration: Long = 0,
    var attempts: Int = 0,
    var appears: Int = 0
) : DataModel()
