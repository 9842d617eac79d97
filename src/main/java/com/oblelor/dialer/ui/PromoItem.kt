/*
 * Shows an animated promo card built from PromoData. The card expands from the top only while
 * showPromo is true and a promo is present. It then draws either a full-width image banner or a
 * colored row with an optional icon, a title, a body and a button. Taps on the card or on its
 * button both call openPromoUrl with the same context and promo. A LaunchedEffect keyed on the
 * promo id calls promoEffect when the card enters composition and again whenever that id changes.
 */
package com.oblelor.dialer.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Size
import com.oblelor.dialer.data.PromoData

@Composable
fun PromoItem(showPromo: Boolean, promo: PromoData?, ctx: Context) {
    AnimatedVisibility(
        visible = showPromo && promo != null,
        enter = expandVertically(tween(350), Alignment.Top),
        exit = shrinkVertically(tween(350), Alignment.Top)
    ) {
        // The null check in visible does not smart-cast inside this lambda, so promo is bound
        // again here; if it is null, for example while the exit animation runs after it was
        // cleared, nothing is drawn.
        val p = promo ?: return@AnimatedVisibility
        Column {
            // parseColor throws on a string it cannot parse, and the catch turns that into null. A
            // missing string or a bad one such as "#zz" therefore falls back to the default color
            // on the right.
            val bgColor = try { p.bgColor?.let { Color(android.graphics.Color.parseColor(it)) } } catch (_: Exception) { null } ?: Color(0xFF1A56A8)
            val textColor = try { p.textColor?.let { Color(android.graphics.Color.parseColor(it)) } } catch (_: Exception) { null } ?: Color.White
            val subtitle = p.body ?: ""
            val hasImage = !p.iconUrl.isNullOrBlank()
            val hasButton = !p.buttonText.isNullOrBlank()
            // One modifier is shared by the banner and the row, so every tap target opens the same
            // promo.
            val clickable = Modifier.clickable { openPromoUrl(ctx, p) }
            val iconModifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(14.dp))
            val bannerShape = RoundedCornerShape(16.dp)
            val hasBanner = !p.bannerUrl.isNullOrBlank()
            // heightDp is used only for the banner; the row sizes itself to its content.
            val height = p.heightDp.dp
            if (hasBanner) {
                // The banner stays collapsed and non-clickable until its image has loaded
                var bannerLoaded by remember(p.bannerUrl) { mutableStateOf(false) }
                // Size.ORIGINAL loads the image at its full pixel size rather than a size taken
                // from the composable's bounds. Those bounds are zero-height until loading
                // succeeds.
                val request = ImageRequest.Builder(ctx)
                    .data(p.bannerUrl)
                    .size(Size.ORIGINAL)
                    .crossfade(true)
                    .build()
                // bannerLoaded is remembered per bannerUrl, so a new URL collapses the banner
                // again until it loads. If loading fails, onSuccess never fires and the banner
                // stays at 0dp.
                AsyncImage(
                    model = request,
                    contentDescription = p.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (bannerLoaded) height else 0.dp)
                        .padding(vertical = if (bannerLoaded) 4.dp else 0.dp)
                        .clip(bannerShape)
                        .then(if (bannerLoaded) clickable else Modifier),
                    onSuccess = { bannerLoaded = true }
                )
            } else {
                // When a button is present the row itself is not clickable, so only the button
                // opens the promo. The 4dp padding sits outside the clipped background and the
                // 14dp padding sits inside it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(bannerShape)
                        .background(bgColor)
                        .then(if (hasButton) Modifier else clickable)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (hasImage) {
                        AsyncImage(
                            model = p.iconUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = iconModifier
                        )
                        Spacer(Modifier.width(12.dp))
                    }
                    // weight(1f) gives the text column whatever width the icon and the button
                    // leave.
                    Column(Modifier.weight(1f)) {
                        Text(p.title, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        // A null or blank body skips both the spacer and the subtitle.
                        if (subtitle.isNotBlank()) {
                            Spacer(Modifier.height(2.dp))
                            Text(subtitle, color = textColor.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 4)
                        }
                    }
                    if (hasButton) {
                        Spacer(Modifier.width(8.dp))
                        FilledTonalButton(onClick = { openPromoUrl(ctx, p) }) {
                            Text(p.buttonText ?: "Открыть")
                        }
                    }
                }
            }
            // This gap is always added, even while an unloaded banner is still at 0dp.
            Spacer(Modifier.height(8.dp))
            // Keyed on p.id, so recompositions with the same promo do not call promoEffect again.
            LaunchedEffect(p.id) { promoEffect(ctx, p.id) }
        }
    }
}
