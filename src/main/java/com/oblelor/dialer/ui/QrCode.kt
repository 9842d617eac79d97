/*
 * Renders a string as a QR code image: the composable encodes the text into a 512-pixel square
 * bitmap and scales that bitmap into the requested size.
 */
package com.oblelor.dialer.ui

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

// Рисует `text` как QR-код через ZXing; битмап кэшируется по тексту.
@Composable
fun QrCode(text: String, size: Dp = 220.dp) {
    // Encoding reruns only when text changes, not on every recomposition.
    val qr = remember(text) { generate(text, 512) }
    Image(
        bitmap = qr.asImageBitmap(),
        contentDescription = null,
        modifier = Modifier.size(size),
        contentScale = ContentScale.Fit,
    )
}

private fun generate(text: String, px: Int): Bitmap {
    // For this size the bit matrix is px by px, matching the bitmap filled below.
    val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px)
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    for (x in 0 until px) for (y in 0 until px) {
        // Set bits become opaque black and clear bits opaque white, so the code reads the same on
        // any background.
        bmp.setPixel(x, y, if (bits[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
    }
    return bmp
}
