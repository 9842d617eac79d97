/*
 * Records one matched span: end-exclusive offsets, matched text, and kind.
 */
package com.oblelor.dialer.ui.components

internal data class LinkHit(val start: Int, val end: Int, val raw: String, val kind: String)
