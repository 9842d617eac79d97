/*
 * Pairs an id with a phone string and a label for one list row.
 */
package com.oblelor.dialer.ui

private data class NumberRow(val id: Int, val phone: String, val label: String)
