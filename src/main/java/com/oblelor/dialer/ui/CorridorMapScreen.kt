/*
 * Shows a full-screen map dialog where the user places a gate point and draws up to MAX_CORRIDORS
 * approach lines to it with a finger, or only views them when readOnly is set. The gate, lines,
 * drawing and relocate flags live in remembered Compose state. Each change bumps a version counter
 * that the AndroidView update block reads, so redraw rebuilds every map overlay from that state. A
 * finished stroke goes through finishStroke, which dedups, converts, simplifies, orients and snaps
 * it before adding it to lines. Saving only converts the gate and lines back to Prefs.GeoPoint and
 * hands them to onSave.
 */
package com.oblelor.dialer.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.oblelor.dialer.R
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.theme.okGreen
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sqrt
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Caps both the draw button (via maxed) and finishStroke, so a stroke finished at the cap is
 * dropped.
 */
private const val MAX_CORRIDORS = 6

/** Скругление изломов маршрута: наибольший радиус в метрах и число шагов дуги. */
private const val ROUND_RADIUS_M = 25.0
/**
 * Each rounded corner becomes ROUND_ARC_SAMPLES + 1 points: an entry point, ROUND_ARC_SAMPLES - 1
 * curve samples and an exit point, so with 8 there are 9 points in place of one vertex.
 */
private const val ROUND_ARC_SAMPLES = 8

private const val GATE_SNAP_M = 5.0   // конец прицепляем к воротам, если он достаточно близко
private const val DEDUP_PX = 3f       // выбрасываем почти совпадающие экранные точки
private const val TOL_NEAR_M = 2.0    // допуск упрощения у самих ворот
private const val TOL_FAR_M = 12.0    // допуск упрощения вдали от ворот
private const val TOL_REF_M = 120.0   // расстояние от ворот, на котором допуск достигает TOL_FAR_M

@Composable
fun CorridorMapScreen(
    initialGate: Prefs.GeoPoint?,
    initialCorridors: List<List<Prefs.GeoPoint>>,
    gateRadiusM: Int,
    onDismiss: () -> Unit,
    onSave: (point: Prefs.GeoPoint, corridors: List<List<Prefs.GeoPoint>>) -> Unit,
    readOnly: Boolean = false,
) {
    val ctx = LocalContext.current

    // Kept as an osmdroid GeoPoint for the whole dialog; remember has no key, so a later change of
    // initialGate is not picked up.
    val gate = remember { mutableStateOf(initialGate?.let { GeoPoint(it.lat, it.lon) }) }
    // Маршруты как редактируемые объекты — простая ломаная по точкам.
    val lines = remember {
        // Each corridor is an immutable list that is only ever added or removed whole; the
        // snapshot list makes maxed, the hint and the undo button recompose on those changes.
        mutableStateListOf<List<GeoPoint>>()
            .also { l -> initialCorridors.forEach { l.add(it.map { p -> GeoPoint(p.lat, p.lon) }) } }
    }
    var drawing by remember { mutableStateOf(false) }
    // The State object itself is kept so redraw's map callbacks can clear it, while the delegate
    // below serves reads in composition.
    val relocateState = remember { mutableStateOf(false) }
    var relocate by relocateState
    val versionState = remember { mutableIntStateOf(0) }  // только для инвалидации экземпляра MapView
    var version by versionState

    // Cleared when a drag starts, on cancel and after finishStroke, so it never carries points
    // from one stroke to the next.
    val stroke = remember { mutableStateListOf<Offset>() }   // точки свободного пальца лишь для live-линии

    // osmdroid configuration is loaded and the user agent set before the MapView is built, because
    // tile requests use that configuration. The map starts at zoom 17, centred on the gate or else
    // on a fixed fallback point.
    val mapView = remember {
        Configuration.getInstance().load(ctx, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = ctx.packageName
        MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(17.0)
            controller.setCenter(gate.value ?: GeoPoint(55.751244, 37.618423))
        }
    }
    // Checked once per dialog; granting the permission while the dialog is open does not change
    // it.
    val hasLocPerm = remember {
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }
    // The overlay is always created but only started and later added when permission is held.
    // Without a gate, the first fix zooms to 18 and pans there, posted to the map view so
    // controller calls run on its UI thread.
    val locationOverlay = remember {
        MyLocationNewOverlay(GpsMyLocationProvider(ctx), mapView).apply {
            if (hasLocPerm) {
                enableMyLocation()
                if (gate.value == null) {
                    runOnFirstFix {
                        val loc = myLocation
                        if (loc != null) mapView.post { mapView.controller.setZoom(18.0); mapView.controller.animateTo(loc) }
                    }
                }
            }
        }
    }

    // Keyed on Unit, so it resumes the map once; on dispose it stops location updates and pauses
    // and detaches the map.
    DisposableEffect(Unit) {
        mapView.onResume()
        onDispose { locationOverlay.disableMyLocation(); mapView.onPause(); mapView.onDetach() }
    }

    // Цвета берём из темы; геометрию перерисовывает `update` у AndroidView.
    val gateColor = MaterialTheme.colorScheme.primary.toArgb()
    // Both colours are taken on every recomposition and passed into redraw as ARGB ints.
    val corridorColor = okGreen.toArgb()
    // May be null; redraw then leaves the marker's default icon.
    val icon = remember { ContextCompat.getDrawable(ctx, R.drawable.ic_gate_pin) }

    // Recomputed on each recomposition, because lines is snapshot state.
    val maxed = lines.size >= MAX_CORRIDORS

    Dialog(onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // The dark background shows until tiles load.
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0A1230)), contentAlignment = Alignment.TopStart) {
            // factory returns the remembered MapView, so one instance is reused. update reruns
            // when state read inside it changes, and version is read on purpose so every bump
            // forces a full overlay rebuild.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize(),
                update = {
                    version  // чтение подписывает update на смену версии
                    redraw(mapView, readOnly, gate, lines, hasLocPerm, locationOverlay, relocateState,
                        versionState, gateRadiusM, gateColor, corridorColor, icon)
                })

            if (drawing) {
                Canvas(modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                    // Stroke points are in Canvas coordinates, which match MapView pixels because
                    // both fill the same Box; finishStroke relies on this for fromPixels. On end
                    // or cancel, drawing is switched off and version bumped so the overlays are
                    // rebuilt.
                    detectDragGestures(
                        onDragStart = { stroke.clear(); it?.let { p -> stroke.add(p) } },
                        onDrag = { change, _ -> stroke.add(change.position) },
                        onDragEnd = { finishStroke(mapView, stroke, lines, gate) { drawing = false; version++ } },
                        onDragCancel = { stroke.clear(); drawing = false; version++ },
                    )
                }) {
                    // Live preview: joins consecutive raw points, so nothing is drawn until there
                    // are two of them.
                    val n = stroke.size
                    for (i in 1 until n) {
                        val a = stroke[i - 1]; val b = stroke[i]
                        drawLine(Color.White, a, b, strokeWidth = 8f, cap = StrokeCap.Round)
                    }
                }
            }

            // Верхняя плашка: заголовок, кнопки и подсказка.
            DarkPlate(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(8.dp)) {
                if (!readOnly) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Map, null, tint = Color.White.copy(alpha = 0.8f))
                        Text("  Маршруты прибытия", style = MaterialTheme.typography.titleMedium, color = Color.White)
                        Spacer(Modifier.weight(1f))
                        PlateIcon(Icons.Default.Close, "Закрыть") { onDismiss() }
                        // Dimmed and inert while no gate is set. This handler only calls onSave
                        // and does not close the dialog.
                        PlateIcon(Icons.Default.Save, "Сохранить",
                            if (gate.value != null) Color.White else Color.White.copy(alpha = 0.3f)) {
                            gate.value?.let { g ->
                                onSave(
                                    Prefs.GeoPoint(g.latitude, g.longitude),
                                    lines.map { line -> line.map { p -> Prefs.GeoPoint(p.latitude, p.longitude) } }
                                )
                            }
                        }
                    }
                    // hint picks one message from the current mode; see its order of cases below.
                    Text(hint(gate.value != null, drawing, relocate, lines.size),
                        style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.75f))
                } else {
                    // In read-only mode the plate shows only whether a gate exists.
                    Text(if (gate.value != null) "Ваши ворота" else "Ворота\nне отмечены",
                        style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.85f))
                }
            }

            // Нижняя плашка — в учебном порядке: перенести ворота → провести маршрут → отменить.
            Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding()) {
                // Своя позиция — над плашкой, справа.
                if (!drawing && hasLocPerm) {
                    // Pans to the last known fix; before the first fix myLocation is null and the
                    // tap does nothing.
                    SmallFloatingActionButton(onClick = { locationOverlay.myLocation?.let { mapView.controller.animateTo(it) } },
                        modifier = Modifier.align(Alignment.End).padding(end = 16.dp, bottom = 10.dp),
                        containerColor = Color.White, contentColor = Color(0xFF0A1230)) {
                        Icon(Icons.Default.MyLocation, "Моя позиция")
                    }
                }
                DarkPlate(Modifier.padding(8.dp)) {
                    if (!readOnly) {
                        if (drawing) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlineWhite(Icons.Default.Close, "Отмена", enabled = true, modifier = Modifier.weight(1f)) {
                                    // Drops the unfinished stroke and leaves drawing mode without
                                    // adding a line.
                                    stroke.clear(); drawing = false; version++
                                }
                            }
                        } else {
                            val gateSet = gate.value != null
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlineWhite(Icons.Outlined.LocationOn, "Перенести", enabled = true, modifier = Modifier.weight(1f)) {
                                    // Makes redraw put the tap layer on top, so the next single
                                    // tap moves the gate and clears relocate.
                                    relocate = true; version++
                                }
                                // Needs a gate and fewer than MAX_CORRIDORS lines.
                                OutlineWhite(Icons.Default.Edit, "Рисовать маршрут", enabled = gateSet && !maxed, modifier = Modifier.weight(1f)) {
                                    stroke.clear(); drawing = true; version++
                                }
                                OutlineWhite(Icons.Default.Undo, "Отменить", enabled = lines.isNotEmpty(), modifier = Modifier.weight(1f)) {
                                    // Removes the most recently added line, which may be one of
                                    // the initial corridors once all drawn ones are gone.
                                    if (lines.isNotEmpty()) { lines.removeAt(lines.lastIndex); version++ }
                                }
                            }
                        }
                    } else {
                        // Read-only footer is text only; this screen sets no handler for that tap.
                        Text("Коснитесь, чтобы построить маршрут к воротам",
                            modifier = Modifier.fillMaxWidth(),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.8f),
                            textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * Lets map callbacks outside composition force a redraw through the shared counter.
 */
private fun bump(version: MutableIntState) {
    version.intValue = version.intValue + 1
}

/** Перестраивает все слои карты: зону и маркер ворот, маршруты, свою позицию и слой тапов. Пока ворота
 * ставятся (их нет или включён перенос), слой тапов кладётся поверх остальных. */
private fun redraw(
    mapView: MapView,
    readOnly: Boolean,
    gate: MutableState<GeoPoint?>,
    lines: SnapshotStateList<List<GeoPoint>>,
    hasLocPerm: Boolean,
    locationOverlay: MyLocationNewOverlay,
    relocate: MutableState<Boolean>,
    version: MutableIntState,
    gateRadiusM: Int,
    gateColor: Int,
    corridorColor: Int,
    icon: Drawable?,
) {
    // Overlays are rebuilt from scratch on every call, so the Compose state is the only source of
    // what the map shows; locationOverlay is the same object re-added each time.
    mapView.overlays.clear()

    // placing is fixed for this pass; a tap that sets the gate bumps version, and the next redraw
    // recomputes it. A single tap sets the gate only while placing, a long press does so whenever
    // the screen is editable, and both consume the event.
    val placing = !readOnly && (relocate.value || gate.value == null)
    val tapOverlay = MapEventsOverlay(object : MapEventsReceiver {
        override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
            if (placing) { gate.value = p; relocate.value = false; bump(version) }
            return true
        }
        override fun longPressHelper(p: GeoPoint): Boolean {
            if (readOnly) return true
            gate.value = p; relocate.value = false; bump(version); return true
        }
    })
    // When not placing, the tap layer goes in first, so it sits under the marker and location
    // overlays.
    if (!placing) mapView.overlays.add(tapOverlay)

    gate.value?.let { center ->
        mapView.overlays.add(Polygon().apply {
            setPoints(Polygon.pointsAsCircle(center, gateRadiusM.toDouble()))
            // Keeps the gate colour's RGB and replaces its alpha with 0x22, e.g. 0xFF3366CC gives
            // a fill of 0x223366CC.
            fillPaint.color = 0x22000000 or (gateColor and 0x00FFFFFF)
            outlinePaint.color = gateColor; outlinePaint.strokeWidth = 2f
        })
    }

    // Каждый маршрут — скруглённый жирный поток.
    lines.forEach { pts ->
        if (pts.size >= 2) {
            // Rounding affects only what is drawn; lines keeps the simplified vertices that are
            // saved.
            mapView.overlays.add(Polyline().apply {
                setPoints(roundedPolyline(pts))
                outlinePaint.color = corridorColor
                outlinePaint.strokeWidth = 12f
                outlinePaint.strokeCap = Paint.Cap.ROUND
                outlinePaint.strokeJoin = Paint.Join.ROUND
            })
        }
    }

    gate.value?.let {
        // Added after the corridors so it is drawn over them; the bottom anchor puts the pin tip
        // on the gate. Dropping the dragged marker stores its new position and bumps version.
        mapView.overlays.add(Marker(mapView).apply {
            position = it; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            title = "Ворота"; if (icon != null) setIcon(icon)
            isDraggable = !readOnly
            setOnMarkerDragListener(object : Marker.OnMarkerDragListener {
                override fun onMarkerDrag(m: Marker) {}
                override fun onMarkerDragStart(m: Marker) {}
                override fun onMarkerDragEnd(m: Marker) { gate.value = m.position; bump(version) }
            })
        })
    }

    if (hasLocPerm) mapView.overlays.add(locationOverlay)
    // Added last so that, while the gate is being placed, taps reach this layer before the marker
    // or the location overlay.
    if (placing) mapView.overlays.add(tapOverlay)   // слой тапов всегда сверху

    mapView.invalidate()
}

/** Пальцевую линию обрабатываем при отпускании: отбрасываем почти совпадающие экранные точки, переводим
 * их в координаты, упрощаем с допуском, растущим с удалением от ворот, ориентируем концом к воротам
 * и прицепляем этот конец к воротам. */
private fun finishStroke(
    mapView: MapView,
    stroke: SnapshotStateList<Offset>,
    lines: SnapshotStateList<List<GeoPoint>>,
    gate: MutableState<GeoPoint?>,
    done: () -> Unit,
) {
    // Projection of the current view, matching the pixel space the stroke was recorded in.
    val proj = mapView.projection
    val pts = mutableListOf<GeoPoint>()
    var prev: Offset? = null
    for (off in stroke) {
        val p = prev
        // Distance is measured to the last kept point, not the last raw one, so 1 px moves from
        // x=0 keep x=0, 3, 6 and so on.
        if (p != null && hypot(off.x - p.x, off.y - p.y) < DEDUP_PX) continue
        val g = proj.fromPixels(off.x.toInt(), off.y.toInt())
        pts.add(GeoPoint(g.latitude, g.longitude)); prev = off
    }
    // A tap-like stroke with fewer than two kept points, or one finished at the cap, adds nothing,
    // but done still ends drawing. Orientation runs before snapping so the snapped end is the one
    // nearer the gate.
    if (pts.size >= 2 && lines.size < MAX_CORRIDORS) {
        lines.add(snapEndToGate(orientToGate(simplifyToGate(pts, gate.value), gate.value), gate.value))
    }
    stroke.clear(); done()
}

@Composable
private fun DarkPlate(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = modifier.fillMaxWidth()
        .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(16.dp)).padding(14.dp)
    ) { content() }
}

/**
 * Icon-only button for the top plate, white unless a tint is given.
 */
@Composable
private fun PlateIcon(icon: ImageVector, cd: String, tint: Color = Color.White, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, cd, tint = tint) }
}

/**
 * Outlined button for the dark plates; the border and content fade when enabled is false.
 */
@Composable
private fun OutlineWhite(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        border = BorderStroke(1.dp, Color.White.copy(alpha = if (enabled) 0.6f else 0.25f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White, disabledContentColor = Color.White.copy(alpha = 0.4f)),
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Скругляет изломы ломаной: в каждой внутренней точке угол заменяется квадратичной кривой Безье с
 * контрольной точкой в самом изломе. Отступ от излома не больше [radiusM] и не больше 0,45 длины
 * каждого из соседних отрезков. Слишком короткие отрезки оставляются как есть.
 */
private fun roundedPolyline(pts: List<GeoPoint>, radiusM: Double = ROUND_RADIUS_M): List<GeoPoint> {
    // With fewer than three points there is no interior corner to round.
    if (pts.size < 3) return pts

    // Flat approximation of metres per degree of latitude, also used by metersBetween and
    // simplifyToGate.
    val mPerDegLat = 111_320.0

    // Inverse of the local projection: turns metre offsets around origin back into degrees.
    fun toGeo(origin: GeoPoint, mPerDegLon: Double, x: Double, y: Double): GeoPoint =
        GeoPoint(origin.latitude + y / mPerDegLat, origin.longitude + x / mPerDegLon)

    val out = mutableListOf<GeoPoint>()
    out.add(pts[0])
    for (k in 1 until pts.size - 1) {
        val prev = pts[k - 1]
        val cur = pts[k]
        val next = pts[k + 1]

        // Локальная плоская проекция вокруг точки излома, в метрах.
        val mPerDegLon = cos(Math.toRadians(cur.latitude)) * mPerDegLat
        val dxPrev = (prev.longitude - cur.longitude) * mPerDegLon
        val dyPrev = (prev.latitude - cur.latitude) * mPerDegLat
        val dxNext = (next.longitude - cur.longitude) * mPerDegLon
        val dyNext = (next.latitude - cur.latitude) * mPerDegLat
        val lenPrev = hypot(dxPrev, dyPrev)
        val lenNext = hypot(dxNext, dyNext)
        // A zero-length neighbour segment has no direction, so the vertex is kept sharp instead of
        // dividing by zero.
        if (lenPrev < 1e-3 || lenNext < 1e-3) { out.add(cur); continue }

        // Example: neighbour segments of 40 m and 100 m with radius 25 give t = min(25, 18, 45) =
        // 18 m. Because t is at most 0.45 of each segment, the arcs of two adjacent corners never
        // overlap.
        val t = min(radiusM, min(lenPrev * 0.45, lenNext * 0.45))
        val uxPrev = dxPrev / lenPrev * t; val uyPrev = dyPrev / lenPrev * t
        val uxNext = dxNext / lenNext * t; val uyNext = t * (dyNext / lenNext)

        // Entry point, t metres back along the previous segment; this is the curve at s = 0.
        out.add(toGeo(cur, mPerDegLon, uxPrev, uyPrev))
        for (j in 1 until ROUND_ARC_SAMPLES) {
            // With P1 at the origin, B(s) = (1−s)²·entry + s²·exit; for example s = 0.5 gives
            // 0.25·(entry + exit).
            val s = j.toDouble() / ROUND_ARC_SAMPLES
            val r = 1 - s
            val a = r * r; val c = s * s
            // Контрольная точка в самом изломе (смещение 0), поэтому средний член кривой пропадает.
            out.add(toGeo(cur, mPerDegLon, a * uxPrev + c * uxNext, a * uyPrev + c * uyNext))
        }
        // Exit point, the curve at s = 1; the straight run to the next corner's entry point
        // follows.
        out.add(toGeo(cur, mPerDegLon, uxNext, uyNext))
    }
    // The end points are never moved, so a line snapped to the gate still ends exactly on it.
    out.add(pts.last())
    return out
}

private fun metersBetween(a: GeoPoint, b: GeoPoint): Double {
    // Flat approximation that uses b's latitude for the longitude scale; callers pass the gate as
    // b.
    val mPerDegLon = 111_320.0 * cos(Math.toRadians(b.latitude))
    val dx = (a.longitude - b.longitude) * mPerDegLon
    val dy = (a.latitude - b.latitude) * 111_320.0
    return sqrt(dx * dx + dy * dy)
}

/** Если начало линии ближе к воротам, чем её конец, переворачиваем её, чтобы ворота были у последней точки. */
private fun orientToGate(line: List<GeoPoint>, gate: GeoPoint?): List<GeoPoint> {
    if (gate == null || line.size < 2) return line
    // On a tie the line keeps its drawn direction.
    return if (metersBetween(line.first(), gate) < metersBetween(line.last(), gate)) line.reversed() else line
}

/** Заменяем последнюю точку ломаной точкой ворот, если она не дальше [GATE_SNAP_M] от них. */
private fun snapEndToGate(line: List<GeoPoint>, gate: GeoPoint?): List<GeoPoint> {
    if (gate == null || line.isEmpty()) return line
    // Replaces the last point instead of appending one; ends farther than GATE_SNAP_M stay where
    // they are.
    return if (metersBetween(line.last(), gate) <= GATE_SNAP_M) line.dropLast(1) + gate else line
}

/** Упрощение Дугласа–Пекера (в локальных метрах, через стек) с допуском, растущим с удалением от ворот:
 * от [TOL_NEAR_M] у ворот до [TOL_FAR_M] на расстоянии [TOL_REF_M] и дальше. Крайние точки всегда
 * сохраняются. */
private fun simplifyToGate(pts: List<GeoPoint>, gate: GeoPoint?): List<GeoPoint> {
    if (pts.size <= 2) return pts
    // With the gate as origin, hypot(x, y) below is a point's distance from the gate; without a
    // gate, distances are measured from the first point.
    val ref = gate ?: pts.first()
    val mpdLon = 111_320.0 * cos(Math.toRadians(ref.latitude))
    val x = DoubleArray(pts.size) { (pts[it].longitude - ref.longitude) * mpdLon }
    val y = DoubleArray(pts.size) { (pts[it].latitude - ref.latitude) * 111_320.0 }
    // keep marks the surviving indices; the two end points are set up front and never cleared.
    val keep = BooleanArray(pts.size); keep[0] = true; keep[pts.size - 1] = true
    val stack = ArrayDeque<IntArray>()
    stack.addLast(intArrayOf(0, pts.size - 1))
    while (stack.isNotEmpty()) {
        val seg = stack.removeLast()
        val i1 = seg[0]; val i2 = seg[1]
        // A span with no interior points needs no test.
        if (i2 - i1 < 2) continue
        val dx = x[i2] - x[i1]; val dy = y[i2] - y[i1]
        val len2 = dx * dx + dy * dy
        var maxD = 0.0; var idx = -1
        for (i in i1 + 1 until i2) {
            // t is not clamped to the segment, so d is the distance to the infinite line through
            // the span's ends; when the ends coincide, t = 0 and d is the distance to that point.
            val t = if (len2 <= 1e-9) 0.0 else (((x[i] - x[i1]) * dx + (y[i] - y[i1]) * dy) / len2)
            val px = x[i1] + t * dx; val py = y[i1] + t * dy
            val d = hypot(x[i] - px, y[i] - py)
            if (d > maxD) { maxD = d; idx = i }
        }
        // If every interior point lies exactly on the line, maxD stays 0 and all of them are
        // dropped.
        if (idx < 0) continue
        // Tolerance is taken at the farthest point's distance from the gate, e.g. 60 m gives gw =
        // 0.5 and 2 + 10·0.5 = 7 m; 150 m clamps to 12 m.
        val gw = (hypot(x[idx], y[idx]) / TOL_REF_M).coerceIn(0.0, 1.0)
        val tolCentral = TOL_NEAR_M + (TOL_FAR_M - TOL_NEAR_M) * gw
        // Both halves are pushed; keep flags are independent, so the order spans are handled in
        // does not change the result.
        if (maxD > tolCentral) { keep[idx] = true; stack.addLast(intArrayOf(i1, idx)); stack.addLast(intArrayOf(idx, i2)) }
    }
    // Filtering by index keeps the surviving points in their drawn order.
    return pts.filterIndexed { i, _ -> keep[i] }
}

/**
 * The first matching case wins, so relocate overrides everything. With a gate, not drawing, and
 * between 1 and MAX_CORRIDORS − 1 lines, the hint is empty.
 */
private fun hint(gateSet: Boolean, drawing: Boolean, relocate: Boolean, corridorCount: Int): String =
    when {
        relocate -> "Нажмите на карте новое место ворот."
        !gateSet -> "Отметьте на карте ворота (шлагбаум), затем нарисуйте к ним маршруты приближения. Когда вы поедете по такому маршруту, ворота откроются автоматически.\n\nШаг 1 — нажмите, где находятся ворота."
        drawing -> "Проведите пальцем по маршруту приближения — от въезда снаружи к воротам — и отпустите."
        corridorCount >= MAX_CORRIDORS -> "Готово: $corridorCount маршрутов. Можно сохранять."
        corridorCount == 0 -> "Шаг 2 — нажмите «Рисовать маршрут» и проведите линию приближения к воротам."
        else -> ""
    }
