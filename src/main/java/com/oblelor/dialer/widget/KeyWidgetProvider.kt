package com.oblelor.dialer.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.oblelor.dialer.R
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.data.ActionSource
import com.oblelor.dialer.data.ActionState
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.host.GeoTracker
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.components.AVATAR_PRESET_DRAWABLES
import com.oblelor.dialer.ui.components.avatarPresetIndex
import java.io.File

/** Home-screen widget that mirrors one bound action and dispatches its tap. */
class KeyWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Prefs is set up before every render, because a widget broadcast can be the first code to
        // run in the process.
        Prefs.init(context)
        for (id in ids) renderWidget(context, mgr, id)
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        Prefs.init(context)
        // Dropping the binding keeps removed widget ids from holding a key.
        for (id in ids) Prefs.removeWidgetBinding(id)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?,
    ) {
        // The layout is re-rendered when the widget is resized, so the line count follows the new
        // minimum height.
        super.onAppWidgetOptionsChanged(context, mgr, appWidgetId, newOptions)
        Prefs.init(context)
        renderWidget(context, mgr, appWidgetId)
    }

    companion object {
        const val EXTRA_ACTION_KEY = "widget_action_key"
        const val EXTRA_FROM_WIDGET = "from_widget"

        /// Render one widget: label, background, avatar and the tap
        /// broadcast, all read for THIS widget's binding key.
        fun renderWidget(ctx: Context, mgr: AppWidgetManager, widgetId: Int) {
            val key = Prefs.getWidgetBinding(widgetId)
            val views = RemoteViews(ctx.packageName, R.layout.widget_key)

            // An unbound or blank key skips both lookups, so the label becomes "—" and the
            // background stays idle.
            val (overrideName, overrideIcon) = if (!key.isNullOrBlank()) Prefs.getOverride(key) else null to null
            // A cold process (the widget's own broadcast) has no lists in memory yet: fill them from Prefs.
            if (AppState.computeActions().isEmpty()) AppState.reload()
            val act = if (!key.isNullOrBlank())
                AppState.computeActions().firstOrNull { it.key == key }
            else null
            val baseName = overrideName ?: act?.originalLabel ?: "—"
            views.setTextViewText(R.id.widget_label, baseName)

            // Use actual context configuration for darkness
            val isNightMode = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            // Resolve the per-state background drawable, then paint it on
            // the widget root.
            val bgRes = resolveStateBgRes(act, isNightMode)
            // Only the light idle fill takes the dark label colour.
            val isLightVar = bgRes == R.drawable.widget_bg_light
            views.setInt(R.id.widget_root, "setBackgroundResource", bgRes)

            // Per-state text colour: dark text (0xFF1B1D3B) on the light
            // idle fill; white text on every other fill.
            val widgetTextColor = if (isLightVar) -15000261 else android.graphics.Color.WHITE
            views.setTextColor(R.id.widget_label, widgetTextColor)

            // Avatar: a preset index, an existing custom image file, or
            // preset 0 when neither applies.
            val drawableIndex = avatarPresetIndex(overrideIcon)
            val isCustomFile = overrideIcon != null && drawableIndex == null && File(overrideIcon).exists()
            // This is null only for an existing custom file. Otherwise it is the preset index, or
            // 0.
            val resolvedIcon = drawableIndex ?: if (isCustomFile) null else 0

            val statusDotColor = resolveStatusColor(act)

            val finalBmp: Bitmap? = if (isCustomFile) {
                // An unreadable or undecodable file yields null here, and the icon falls back to
                // obj_icon_1 below.
                val b = try { BitmapFactory.decodeFile(overrideIcon!!) } catch (_: Throwable) { null }
                b?.let { roundedBitmap(ctx, it, 56f, 14f, android.graphics.Color.WHITE, false, statusDotColor) }
            } else if (resolvedIcon != null) {
                // An out-of-range preset index falls back to obj_icon_1 instead of throwing.
                val resId = if (resolvedIcon >= 0 && resolvedIcon < AVATAR_PRESET_DRAWABLES.size)
                    AVATAR_PRESET_DRAWABLES[resolvedIcon] else R.drawable.obj_icon_1
                val bmp = drawableToBitmap(ContextCompat.getDrawable(ctx, resId))
                bmp?.let { roundedBitmap(ctx, it, 56f, 14f, android.graphics.Color.WHITE, true, statusDotColor) }
            } else null

            if (finalBmp != null) {
                views.setImageViewBitmap(R.id.widget_icon, finalBmp)
            } else {
                views.setImageViewResource(R.id.widget_icon, R.drawable.obj_icon_1)
            }

            // Adaptive text-line count based on the widget's minimum height:
            // under 110 dp → 1 line · under 160 dp → 2 lines · otherwise 3.
            val minH = mgr.getAppWidgetOptions(widgetId)?.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
            val labelLines = when {
                // When options are missing or report no height, the minimum height is 0 and one
                // line is shown.
                minH <= 0  -> 1
                minH < 110 -> 1
                minH < 160 -> 2
                else       -> 3
            }
            views.setInt(R.id.widget_label, "setMaxLines", labelLines)

            // Tap anywhere on the row → dispatch this widget's bound key
            val i = Intent(ctx, KeyWidgetActionReceiver::class.java).apply {
                action = "com.oblelor.dialer.WIDGET_TAP"
                // An unbound widget still gets a tap intent, carrying an empty key.
                putExtra(EXTRA_ACTION_KEY, key ?: "")
            }
            // The request code is the widget id, so each widget gets its own PendingIntent.
            // Intents that differ only in extras are treated as the same, so with a shared code,
            // FLAG_UPDATE_CURRENT would overwrite every widget's key with the last one rendered.
            val pi = PendingIntent.getBroadcast(
                ctx, widgetId, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.widget_root, pi)

            // This replaces the widget's whole view state with the one built here.
            mgr.updateAppWidget(widgetId, views)
        }

        /**
         * Wrap an icon bitmap in a rounded square of side [sizeDp] with
         * corner radius [radiusDp] (both doubled in pixels, at least 112 px).
         * [keyOutWhite] strips near-white pixels in the source so the
         * rounded square's solid fill shows through. A non-null
         * [statusDotColor] draws a status dot near the lower-right corner.
         */
        private fun roundedBitmap(
            ctx: Context,
            src: Bitmap,
            sizeDp: Float,
            radiusDp: Float,
            bgColor: Int,
            keyOutWhite: Boolean,
            statusDotColor: Int?,
        ): Bitmap {
            val density = ctx.resources.displayMetrics.density
            // Example: 56 dp at density 2.0 gives 224 px. At density 0.75 it gives 84 px, which is
            // raised to 112.
            val sizePx = (sizeDp * density * 2f).toInt().coerceAtLeast(112)
            val radiusPx = radiusDp * density * 2f
            val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            canvas.save()
            val rr = Path().apply {
                addRoundRect(
                    RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()),
                    radiusPx, radiusPx, Path.Direction.CW,
                )
            }
            // The fill and the image are both clipped to the rounded square. The clip is removed
            // before the dot is drawn.
            canvas.clipPath(rr)
            canvas.drawColor(bgColor)
            // Only preset drawables are keyed out. Custom photos keep their white pixels.
            val source = if (keyOutWhite) makeWhiteTransparent(src) else src
            
            // Center-crop the source bitmap if it's not perfectly square
            val minDim = minOf(source.width, source.height)
            // Example: a 300x200 source gives minDim 200 and a crop from x 50 to 250 across the
            // full height.
            val srcX = (source.width - minDim) / 2
            val srcY = (source.height - minDim) / 2
            val srcRect = Rect(srcX, srcY, srcX + minDim, srcY + minDim)
            
            canvas.drawBitmap(source, srcRect, Rect(0, 0, sizePx, sizePx), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            canvas.restore()

            // Status dot, centred at 47/56 of the side with radius 5/56
            if (statusDotColor != null) {
                // On a 224 px square the dot is centred at (188, 188) with radius 20.
                val cx = sizePx * 0.83928573f
                val cy = sizePx * 0.83928573f
                val radius = sizePx * 0.08928572f
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = statusDotColor
                }
                canvas.drawCircle(cx, cy, radius, paint)
            }

            return out
        }

        private fun resolveStatusColor(act: Action?): Int? {
            if (act == null) return null
            // Webhooks always get this dot colour, whatever their state.
            if (act.type == "webhook") {
                return -15051096 // 0xFF1A56A8
            }
            return when (act.state) {
                ActionState.READY -> -6962913 // 0xFF95C11F
                ActionState.OFFLINE -> -1936268 // 0xFFE27474
                ActionState.AUTH_FAIL -> -1936268 // 0xFFE27474
                ActionState.CONNECTING -> -680437 // 0xFFF59E0B
            }
        }

        /**
         * Pick the widget background drawable for the action's state:
         *   - No action → idle (dark or light by night mode).
         *   - Not a webhook, not READY and not HOST_OWN, or a device that
         *     is OFFLINE / AUTH_FAIL → red.
         *   - Geofenced template with a distance reading: inside the
         *     radius and armed → green; within 250 m beyond it → orange.
         *   - Everything else → idle.
         */
        private fun resolveStateBgRes(
            act: Action?,
            isDark: Boolean,
        ): Int {
            val idleBg = if (isDark) R.drawable.widget_bg_dark else R.drawable.widget_bg_light
            if (act == null) return idleBg
            val isUsable = act.type == "webhook" ||
                           act.state == ActionState.READY ||
                           act.source == ActionSource.HOST_OWN
            // OFFLINE / AUTH_FAIL for devices: red.
            val isOffline = act.type == "device" &&
                            (act.state == ActionState.OFFLINE ||
                             act.state == ActionState.AUTH_FAIL)
            // The red state wins before any geofence check, so a device that is offline or failing
            // auth never shows green or orange.
            if ((!isUsable || isOffline)) return R.drawable.widget_bg_state_red
            // Pick the right template so we can read its range + lock state:
            //   • HOST_OWN BLE → per-number ble template
            //   • HOST_OWN other → host-default guest template
            //   • otherwise → incoming template for this guest
            val tpl = when {
                // HOST_OWN BLE has to be matched before the general HOST_OWN branch, or it would
                // read the guest template.
                act.source == ActionSource.HOST_OWN && act.type == "ble" ->
                    Prefs.getBleTemplate(act.numberId)
                act.source == ActionSource.HOST_OWN ->
                    Prefs.getGuestTemplate(0, act.numberId)
                else ->
                    Prefs.getIncomingTemplate(act.guestLocalId ?: 0, act.numberId)
            }
            // A geofence needs to be enabled and have both coordinates. Otherwise the widget stays
            // idle.
            if (tpl == null || !tpl.geoEnabled || tpl.geoLat == null || tpl.geoLon == null)
                return idleBg
            // Until the first distance reading arrives for this key, the widget stays idle even
            // with a valid geofence.
            val bleDist = AppState.distances[act.key]
                ?: return idleBg  // first reading not arrived → idle bg
            // A key with no armed entry counts as armed, so a first distance inside the radius
            // already shows green.
            val armed = AppState.armedAuto[act.key] ?: true
            // Example with the default 30 m: green at up to 30 m when armed, orange at up to 280
            // m, idle beyond that. Disarmed inside the radius falls through to orange.
            val radiusM = (tpl.radiusM ?: 30).toFloat()
            return when {
                bleDist <= radiusM && armed -> R.drawable.widget_bg_state_green   // locked
                bleDist <= radiusM + GeoTracker.ORANGE_M -> R.drawable.widget_bg_state_orange  // approaching
                else                        -> idleBg     // out of band → idle bg
            }
        }

        /**
         * Avatar background colour following the same state rules as
         * [resolveStateBgRes]: white when idle, red, green or orange.
         */
        private fun resolveAvatarBg(
            act: Action?,
            isDark: Boolean,
        ): Int {
            if (act == null) return android.graphics.Color.WHITE
            val isUsable = act.type == "webhook" ||
                           act.state == ActionState.READY ||
                           act.source == ActionSource.HOST_OWN
            val isOffline = act.type == "device" &&
                            (act.state == ActionState.OFFLINE ||
                             act.state == ActionState.AUTH_FAIL)
            if ((!isUsable || isOffline)) return -1936268 // 0xFFE27474
            val tpl = when {
                act.source == ActionSource.HOST_OWN && act.type == "ble" ->
                    Prefs.getBleTemplate(act.numberId)
                act.source == ActionSource.HOST_OWN ->
                    Prefs.getGuestTemplate(0, act.numberId)
                else ->
                    Prefs.getIncomingTemplate(act.guestLocalId ?: 0, act.numberId)
            }
            if (tpl == null || !tpl.geoEnabled || tpl.geoLat == null || tpl.geoLon == null) return android.graphics.Color.WHITE
            val bleDist = AppState.distances[act.key] ?: return android.graphics.Color.WHITE
            val armed = AppState.armedAuto[act.key] ?: true
            val radiusM = (tpl.radiusM ?: 30).toFloat()
            return when {
                bleDist <= radiusM && armed -> -6962913 // 0xFF95C11F locked
                bleDist <= radiusM + GeoTracker.ORANGE_M -> -680437 // 0xFFF59E0B approaching
                else                        -> android.graphics.Color.WHITE // out of band → white bg
            }
        }

        /**
         * Knock out near-white source pixels to alpha=0 so the rounded
         * background fill shows through behind them.
         */
        private fun makeWhiteTransparent(src: Bitmap): Bitmap {
            // Work on a copy, because the preset bitmap may be the drawable's own bitmap returned
            // by drawableToBitmap.
            val out = src.copy(Bitmap.Config.ARGB_8888, true)
            val w = out.width
            val h = out.height
            val pixels = IntArray(w * h)
            out.getPixels(pixels, 0, w, 0, 0, w, h)
            val threshold = 240  // R,G,B all above this → "light"
            for (i in pixels.indices) {
                val c = pixels[i]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                if (r > threshold && g > threshold && b > threshold) {
                    // Zero clears colour and alpha together. Only channels of 241 to 255 count as
                    // near-white.
                    pixels[i] = 0  // alpha = 0, full transparency
                }
            }
            out.setPixels(pixels, 0, w, 0, 0, w, h)
            return out
        }

        private fun composeColorToArgb(c: androidx.compose.ui.graphics.Color): Int {
            val a = (c.alpha * 255f).toInt() and 0xFF
            val r = (c.red * 255f).toInt() and 0xFF
            val g = (c.green * 255f).toInt() and 0xFF
            val b = (c.blue * 255f).toInt() and 0xFF
            return (a shl 24) or (r shl 16) or (g shl 8) or b
        }

        private fun drawableToBitmap(d: Drawable?): Bitmap? {
            if (d == null) return null
            // The drawable's own bitmap is returned as is, without copying.
            if (d is BitmapDrawable && d.bitmap != null) return d.bitmap
            // Intrinsic size is -1 for drawables without one, and createBitmap rejects sizes below
            // 1.
            val w = d.intrinsicWidth.coerceAtLeast(1)
            val h = d.intrinsicHeight.coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            d.setBounds(0, 0, w, h)
            d.draw(canvas)
            return bmp
        }

        fun rerenderAll(ctx: Context) {
            // Any exception stops the loop for all remaining widgets and is ignored.
            try {
                val mgr = AppWidgetManager.getInstance(ctx)
                val ids = mgr.getAppWidgetIds(
                    ComponentName(ctx, KeyWidgetProvider::class.java)
                )
                Prefs.init(ctx)
                for (id in ids) renderWidget(ctx, mgr, id)
            } catch (_: Throwable) {}
        }
    }
}
