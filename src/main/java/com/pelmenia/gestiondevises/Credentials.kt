/*
 * Pairs a login with a password as one value.
 */
package com.pelmenia.gestiondevises

data class Credentials(val login: String, val password: String)
