/*
 * Immutable value holding a language code, flag resource and display name.
 */
package com.oblelor.dialer

/**
 * As a data class, equality compares all three fields.
 */
data class LangItem(val code: String, val flagRes: Int, val name: String)
