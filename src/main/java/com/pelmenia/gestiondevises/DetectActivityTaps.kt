package com.pelmenia.gestiondevises

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Every press counts as user activity.
suspend fun PointerInputScope.detectActivityTaps(activityTick: MutableState<Int>) =
    detectTapGestures(onPress = { activityTick.value += 1 })
