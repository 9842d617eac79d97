/*
 * Draws the in-progress screen-space stroke as one polyline path in the warning amber colour, 12
 * pixels wide with rounded caps and joins.
 */
package com.oblelor.dialer.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.oblelor.dialer.ui.theme.warnAmber

private class DrawStroke(private val stroke: SnapshotStateList<Offset>) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Fewer than two points form no segment, so nothing is drawn until the drag adds a second
        // point.
        if (stroke.size >= 2) {
            val path = Path().apply {
                moveTo(stroke[0].x, stroke[0].y)
                // Links each point to the one before it in list order; for example, three points
                // give two segments.
                for (i in 1 until stroke.size) {
                    lineTo(stroke[i].x, stroke[i].y)
                }
            }
            drawScope.drawPath(
                path, warnAmber,
                style = Stroke(width = 12f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
