/*
 * Shows a centered panel with a title, a QR code for keyUrl, a hint and a done button. The class
 * is itself a composable lambda, so it can be passed as content. The only state it writes is
 * secureShare, which the button sets to null.
 */
package com.oblelor.dialer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R

/** QR-блок для ссылки на ключ. */
internal class GuestsShareQrContent(
    private val keyUrl: String,
    private val secureShare: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.guests_share_qr_title),
                color = Color.Black,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(10.dp))
            // keyUrl goes to QrCode unchanged at a fixed 300 dp, between two 10 dp spacers.
            QrCode(keyUrl, 300.dp)
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.guests_share_qr_hint),
                color = Color.Black,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            // Pressing the button sets secureShare to null; keyUrl is never modified here.
            Button(
                onClick = { secureShare.value = null },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.guests_share_qr_done)) }
        }
    }
}
