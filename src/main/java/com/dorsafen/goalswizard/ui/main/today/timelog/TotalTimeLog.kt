/*
 * Mutable pair holding a total duration and a numeric result.
 */
package com.dorsafen.goalswizard.ui.main.today.timelog

data class TotalTimeLog (var duration : Int, var result: Double)
