/*
 * Counts presses by incrementing a shared counter once per gesture, so anything reading
 * activityTick sees each new touch.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Every press counts as user activity.
suspend fun PointerInputScope.detectActivityTaps(activityTick: MutableState<Int>) =
    awaitEachGesture {
        // The Initial pass with requireUnconsumed = false sees the down before child handlers do,
        // even if it is already consumed.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        activityTick.value += 1
    }
