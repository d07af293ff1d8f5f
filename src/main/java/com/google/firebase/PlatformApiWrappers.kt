/*
 * Gives static-style access to single platform calls on notification groups, Material views and
 * autofill by adding extension functions to an otherwise empty holder object. Each function
 * forwards its arguments to exactly one constructor, property read or method and adds no logic of
 * its own. The file-wide suppression lets these functions name members and types that are not
 * normally visible here, such as the snackbar base layout.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.google.firebase

import android.app.NotificationChannelGroup
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout

// Holder for static wrappers around platform view and notification calls.
object PlatformApiWrappers

fun PlatformApiWrappers.createNotificationChannelGroup(
    id: String,
    cs: CharSequence,
): NotificationChannelGroup = NotificationChannelGroup(id, cs)

/**
 * Returns null while the snackbar layout is not attached to a window, so callers must handle a
 * missing inset set.
 */
fun PlatformApiWrappers.getRootWindowInsets(
    snackbarBaseLayout: BaseTransientBottomBar.SnackbarBaseLayout,
): WindowInsets? = snackbarBaseLayout.rootWindowInsets

fun PlatformApiWrappers.getAutofillId(
    textInputLayout: TextInputLayout,
): AutofillId? = textInputLayout.autofillId

/**
 * Does nothing and has no side effects.
 */
fun PlatformApiWrappers.noop() {}

fun PlatformApiWrappers.setDefaultFocusHighlightEnabled(
    navigationBarItemView: NavigationBarItemView,
    enabled: Boolean,
) {
    navigationBarItemView.setDefaultFocusHighlightEnabled(enabled)
}

/**
 * Offsets widen the handwriting-sensitive area beyond the search bar's own bounds, each edge
 * separately.
 */
fun PlatformApiWrappers.setHandwritingBoundsOffsets(
    searchBar: SearchBar,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
) {
    searchBar.setHandwritingBoundsOffsets(left, top, right, bottom)
}

/**
 * A null callback is passed on unchanged.
 */
fun PlatformApiWrappers.setHandwritingDelegatorCallback(
    searchBar: SearchBar,
    callback: Runnable?,
) {
    searchBar.setHandwritingDelegatorCallback(callback)
}

/**
 * The flags are handed through untouched, so their meaning is whatever the view's own autofill
 * method gives them.
 */
fun PlatformApiWrappers.onProvideAutofillStructure(
    textInputLayout: TextInputLayout,
    viewStructure: ViewStructure,
    flags: Int,
) {
    textInputLayout.onProvideAutofillStructure(viewStructure, flags)
}

fun PlatformApiWrappers.onProvideAutofillVirtualStructure(
    textInputLayout: TextInputLayout,
    viewStructure: ViewStructure,
    flags: Int,
) {
    textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags)
}
