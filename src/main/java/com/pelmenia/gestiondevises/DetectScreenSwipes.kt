/*
 * Steps the selected Screen along Screen.entries on horizontal drags: leftward goes forward,
 * rightward goes back, stopping at either end.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectScreenSwipes(selected: MutableState<Screen>) = detectHorizontalDragGestures(
    onHorizontalDrag = { _, dragAmount ->
        if (dragAmount < -45f && selected.value.ordinal < Screen.entries.lastIndex) {
            // The 45-pixel test applies to each drag event, so one swipe can advance several
            // screens.
            selected.value = Screen.entries[selected.value.ordinal + 1]
        }
        if (dragAmount > 45f && selected.value.ordinal > 0) {
            selected.value = Screen.entries[selected.value.ordinal - 1]
        }
    }
)
