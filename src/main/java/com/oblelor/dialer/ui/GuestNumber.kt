/*
 * Holds a numeric id and a label for one guest number entry.
 */
package com.oblelor.dialer.ui

private data class GuestNumber(val id: Int, val label: String)
