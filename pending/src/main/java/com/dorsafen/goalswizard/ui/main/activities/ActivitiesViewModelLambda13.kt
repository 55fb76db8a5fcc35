/*
 * Binds a list and a view model, both fixed at construction, to
 * ActivitiesViewModel.handleMenuItem13; each call passes one value cast to MenuItem?.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.datamodels.MenuItem

class ActivitiesViewModelLambda13(
    @JvmField val list: List<*>?,
    @JvmField val viewModel: ActivitiesViewModel
) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return ActivitiesViewModel.handleMenuItem13(list, viewModel, value as MenuItem?)
    }
}
