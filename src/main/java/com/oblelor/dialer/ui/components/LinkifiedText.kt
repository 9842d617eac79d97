/*
 * Finds web links and phone-number-like runs in plain text, draws them underlined in the link
 * colour, and opens the one that is tapped. URL matches are collected first; phone matches that
 * start inside a URL span are dropped. The rest are sorted by start and passed to buildAnnotated.
 * Its string annotations are read back on click to pick a view or dial intent.
 */
package com.oblelor.dialer.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration

/** Linkifies URLs (`http(s)://` and `www.`) and phone-number-like tokens.
 *  Links open in the matching app, numbers open the dialer pre-filled
 *  (the user still has to confirm the call). */
@Composable
fun LinkifiedText(
    text: String,
    style: TextStyle,
    color: Color,
    linkColor: Color,
    modifier: Modifier = Modifier
) {
    // Captured during composition so the click lambda can start activities later.
    val ctx = LocalContext.current
    val urlRe = Regex("""(?i)\b((?:https?://|www\.)[^\s<>()]+)""")
    // Phone:
    //   * `+` then digits, then digits/space/()/- for 8+ chars total
    //   * `8` then 9+ digits/space/()/-
    //   * any 10-14 consecutive digits run
    val phoneRe = Regex("""(?<![\w])((?:\+\d[\d\s()\-]{7,}\d)|(?:8[\d\s()\-]{9,})|(?:\d{10,14}))""")
    val linked = run {
        val hits = mutableListOf<LinkHit>()
        // Regex ranges are inclusive, so end is last + 1: a match at 3..10 gives start 3, end 11,
        // ready for substring.
        urlRe.findAll(text).forEach { hits += LinkHit(it.range.first, it.range.last + 1, it.value, "url") }
        // Phone hits whose start lies inside a URL span are skipped, so digits in a link path are
        // not linked twice.
        phoneRe.findAll(text).forEach { m ->
            if (hits.none { it.kind == "url" && m.range.first in it.start until it.end }) {
                hits += LinkHit(m.range.first, m.range.last + 1, m.value, "phone")
            }
        }
        // The order matters because buildAnnotated walks hits left to right with one cursor.
        hits.sortedBy { it.start }
    }
    val ann = buildAnnotated(text, linked, linkColor)
    ClickableText(
        text = ann,
        modifier = modifier,
        style = style.copy(color = color),
        onClick = { offset ->
            ann.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { ann ->
                val raw = if (ann.item.startsWith("http", ignoreCase = true)) ann.item
                          else "https://${ann.item}"
                // Any exception from startActivity is discarded, so a tap with no app to handle it
                // does nothing.
                try {
                    // NEW_TASK lets the start work even when ctx is not an Activity context.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
                // Stops here so a tap on a URL never also checks PHONE annotations.
                return@ClickableText
            }
            ann.getStringAnnotations("PHONE", offset, offset).firstOrNull()?.let { ann ->
                val raw = ann.item.replace(Regex("[^+0-9]"), "")
                // The raw text keeps only "+" and digits, so "8 (912) 345-67-89" becomes
                // "89123456789"; ACTION_DIAL only pre-fills the dialer.
                try {
                    ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$raw")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
            }
        }
    )
}

/**
 * Expects hits sorted by start; text between hits is copied as is.
 */
private fun buildAnnotated(text: String, hits: List<LinkHit>, linkColor: Color): AnnotatedString =
    buildAnnotatedString {
        var cursor = 0
        hits.forEach { h ->
            if (h.start > cursor) append(text.substring(cursor, h.start))
            // The annotation holds the raw match that the click handler reads back.
            pushStringAnnotation(if (h.kind == "url") "URL" else "PHONE", h.raw)
            pushStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
            append(text.substring(h.start, h.end))
            // Closes the style, then the annotation, in reverse push order.
            pop(); pop()
            cursor = h.end
        }
        // Appends the tail after the last hit; with no hits this copies the whole text.
        if (cursor < text.length) append(text.substring(cursor))
    }
