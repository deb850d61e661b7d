/*
 * Four report grouping choices; declaration order defines their ordinal values.
 */
package com.pelmenia.gestiondevises

enum class CashReportGroup { CAISSE, JOUR, SEMAINE, MOIS }
