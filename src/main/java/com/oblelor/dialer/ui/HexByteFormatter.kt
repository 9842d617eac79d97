/*
 * Formats one byte as two lowercase hex digits. For example, 10 gives "0a" and -1 gives "ff".
 */
package com.oblelor.dialer.ui

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
