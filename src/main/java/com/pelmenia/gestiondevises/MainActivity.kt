/*
 * Hosts the Compose UI, building the CurrencyApp root with an AppStore created from this activity.
 */
package com.pelmenia.gestiondevises

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CurrencyApp(store = AppStore(this))
        }
    }
}
