/*
 * Renders one entry of a lazy list of currency analyses as a MosaicCard and keeps selection in a
 * set of string keys shared through selectedKeys. The first callback given to the card only adds
 * this entry's key, while the second toggles it.
 */
package com.pelmenia.gestiondevises

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AnalysisItemContent(
    private val items: List<CashCurrencyAnalysis>,
    private val settings: AppSettings,
    private val selectedKeys: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val analysis = items[i]
        val currency = analysis.currency
        val summary = analysis.summary
        val session = analysis.session
        val selected = selectedKeys.value.contains(keyOf(analysis))
        MosaicCard(
            currency,
            summary,
            settings,
            cashSessionTitle(settings, session),
            selected,
            !selectedKeys.value.isEmpty(),
            remember(analysis) { { selectedKeys.value = selectedKeys.value + keyOf(analysis) } },
            remember(analysis) {
                {
                    // The set is read when the lambda runs, not when it is remembered, so the
                    // toggle works on the current selection.
                    val key = keyOf(analysis)
                    val isSelected = selectedKeys.value.contains(key)
                    selectedKeys.value = if (isSelected) selectedKeys.value - key else selectedKeys.value + key
                }
            }
        )
    }
}
