package com.oblelor.dialer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.data.PromoData
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.components.ActionCard
import com.oblelor.dialer.ui.components.fireAction
import com.oblelor.dialer.util.SoundPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyListState

/** Fires outlive the screen: a tab switch must not cut a lock's GATT run or lose a result. */
private val fireScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** Tab 0: the action cards. */
@Composable
fun HomeScreen(actions: List<Action>, snack: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = fireScope
    // The order while dragging; a finished drag saves it where AppState.computeActions reads it.
    val list = remember(actions) { mutableStateOf(actions) }
    val listState = rememberLazyListState()
    val reorder = rememberReorderableLazyListState(listState) { from, to ->
        list.value = list.value.toMutableList().apply { add(to.index, removeAt(from.index)) }
    }
    // A widget tap (MainActivity put its action key here) fires that action once; the tap itself
    // stands for the call's confirmation.
    val pending = AppState.pendingWidgetFire.value
    LaunchedEffect(pending) {
        if (pending == null) return@LaunchedEffect
        AppState.pendingWidgetFire.value = null
        actions.firstOrNull { it.key == pending }?.let {
            SoundPlayer.playEvent(ctx, "widget_fire")
            scope.launch { fireAction(ctx, it) }
        }
    }
    Column(Modifier.padding(horizontal = 12.dp)) {
        AppState.promo.value.let { PromoItem(it != null, it, ctx) }
        LazyColumn(state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
            items(list.value, key = HomeScreenActionKey) { action ->
                ReorderableItem(reorder, key = action.key) {
                    ActionCard(
                        action,
                        onFire = { SoundPlayer.playEvent(ctx, "tap"); scope.launch { fireAction(ctx, action) } },
                        dragHandle = Modifier.draggableHandle(onDragStopped = {
                            Prefs.actionOrder = list.value.map { it.key }
                            AppState.actionOrderVersion.value++
                        }),
                        snack = snack,
                    )
                }
            }
        }
    }
}

/** Opens the promo's button URL in the browser; an unopenable URL is ignored. */
fun openPromoUrl(ctx: Context, p: PromoData) {
    val url = p.buttonUrl?.takeIf { it.isNotBlank() } ?: return
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Keeps a shown promo for its cacheTtl seconds, then takes it off the screen. */
suspend fun promoEffect(ctx: Context, promoId: Int) {
    val ttl = AppState.promo.value?.takeIf { it.id == promoId }?.cacheTtl ?: return
    delay(ttl * 1000L)
    if (AppState.promo.value?.id == promoId) AppState.promo.value = null
}
