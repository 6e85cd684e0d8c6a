/*
 * Wraps the view model's clearError as a no-argument function object.
 */
package com.landalin.app.ui

private class ClearErrorReference(private val viewModel: LandaLinViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
