package com.pelmenia.gestiondevises

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/**
 * A currency code field: the text is kept in upper case, and while it is not a recognized code a
 * row of at most six suggestions (flag and code) sets the code on a tap. modifier goes to the text
 * field itself, so a test tag reaches the editable node.
 */
@Composable
fun CurrencyInput(
    settings: AppSettings,
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    currencies: Collection<String>,
    modifier: Modifier = Modifier,
) {
    val code = value.trim().uppercase()
    // A blank entry lists the common currencies and the given ones; anything else searches by
    // code prefix, country name or country code, codes starting with the entry first.
    val suggestions = if (isRecognizedCurrency(code)) emptyList()
    else currencySuggestions(code, knownCurrencies(currencies)).map { it.currency }.sortedBy { !it.startsWith(code) }.take(6)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it.uppercase()) },
            label = { Text(label) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Next),
            singleLine = true,
            modifier = modifier.fillMaxWidth()
        )
        if (suggestions.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                suggestions.forEach { currency ->
                    SuggestionChip(onClick = { onValueChange(currency) }, label = { Text(currencyFlag(currency) + " " + currency) })
                }
            }
        }
    }
}
