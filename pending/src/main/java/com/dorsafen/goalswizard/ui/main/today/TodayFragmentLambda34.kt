/*
 * A pull-to-refresh listener with no state; each refresh calls the static
 * lambda$setSwipeRefresh$39 without arguments.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda34
    : androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        TodayFragment.`lambda$setSwipeRefresh$39`()
    }
}
