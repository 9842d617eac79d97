/*
 * Pairs a millisecond value with an inside flag.
 */
package com.oblelor.dialer.ui.components

private data class NextTrig(val ms: Long, val inside: Boolean)
