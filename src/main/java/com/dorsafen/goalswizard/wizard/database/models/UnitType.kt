package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity

@Entity(tableName = "unitType")
class UnitType : DataModel() {
}
