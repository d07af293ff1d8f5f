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
object TimestampExternalSyntheticApiModelOutline0

/**
 * The group id must be unique within the app's package. The CharSequence is the user-visible group
 * name.
 */
fun TimestampExternalSyntheticApiModelOutline0.createNotificationChannelGroup(
    id: String,
    cs: CharSequence,
): NotificationChannelGroup = NotificationChannelGroup(id, cs)

/**
 * Returns null while the view is not attached to a window, so callers must handle a missing inset
 * set.
 */
fun TimestampExternalSyntheticApiModelOutline0.getRootWindowInsets(
    snackbarBaseLayout: BaseTransientBottomBar.SnackbarBaseLayout,
): WindowInsets? = snackbarBaseLayout.rootWindowInsets

fun TimestampExternalSyntheticApiModelOutline0.getAutofillId(
    textInputLayout: TextInputLayout,
): AutofillId? = textInputLayout.autofillId

fun TimestampExternalSyntheticApiModelOutline0.noop() {}

fun TimestampExternalSyntheticApiModelOutline0.setDefaultFocusHighlightEnabled(
    navigationBarItemView: NavigationBarItemView,
    enabled: Boolean,
) {
    navigationBarItemView.setDefaultFocusHighlightEnabled(enabled)
}

fun TimestampExternalSyntheticApiModelOutline0.setHandwritingBoundsOffsets(
    searchBar: SearchBar,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
) {
    // Each offset extends the view's handwriting bounds outward on that side, in pixels.
    searchBar.setHandwritingBoundsOffsets(left, top, right, bottom)
}

fun TimestampExternalSyntheticApiModelOutline0.setHandwritingDelegatorCallback(
    searchBar: SearchBar,
    callback: Runnable?,
) {
    // A null callback removes any delegator callback already set.
    searchBar.setHandwritingDelegatorCallback(callback)
}

fun TimestampExternalSyntheticApiModelOutline0.onProvideAutofillStructure(
    textInputLayout: TextInputLayout,
    viewStructure: ViewStructure,
    flags: Int,
) {
    textInputLayout.onProvideAutofillStructure(viewStructure, flags)
}

fun TimestampExternalSyntheticApiModelOutline0.onProvideAutofillVirtualStructure(
    textInputLayout: TextInputLayout,
    viewStructure: ViewStructure,
    flags: Int,
) {
    // Flags pass through unchanged from the autofill request.
    textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags)
}
