package com.pelmenia.gestiondevises

import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Card colours of a compliance review for ProSettingsOperationItemCard.java, which cannot call
 * Kotlin's mangled cardColors / colour getters: the error container for an alert, else the surface.
 */
@Composable
fun reviewCardColors(alert: Boolean): CardColors =
    CardDefaults.cardColors(containerColor = if (alert) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface)
