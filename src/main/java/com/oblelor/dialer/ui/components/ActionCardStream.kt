/*
 * Renders an action's stream card as the content of an animated visibility block. It fills the
 * snapshot URL template with the current time, the guest token and the key id. It then tags that
 * URL with the stream tick and passes the current and previous URLs, plus the auth headers, to
 * StreamView, which logs its errors through LogStreamError.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.data.ActionSource
import com.oblelor.dialer.store.Prefs

internal class ActionCardStream(
    private val snapCfg: Prefs.SnapshotConfig?,
    private val action: Action,
    private val streamTick: MutableState<Int>,
    private val ctx: Context
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(10.dp))

            val template = snapCfg?.url ?: ""
            // This is seconds since the epoch and is recomputed on every recomposition, so the
            // filled URL can change between recompositions even when the tick does not.
            val tsStr    = (System.currentTimeMillis() / 1000).toString()
            // Only guest actions carry a token, found by matching the guest local id against the
            // stored guest keys. A missing id or an unmatched id gives an empty token.
            val token    = when (action.source) {
                ActionSource.GUEST ->
                    action.guestLocalId
                        ?.let { lid -> Prefs.guestKeys.find { it.localId == lid }?.key }
                        ?: ""
                else -> ""
            }
            // Falls back to 0 when the action has no guest local id.
            val keyIdStr = (action.guestLocalId ?: 0).toString()

            // Строим URL-строки из шаблона
            val baseUrl = template
                .replace("{ts}",     tsStr)
                .replace("{token}",  token)
                .replace("{key_id}", keyIdStr)

            // The tick suffix makes each frame URL distinct. For example, tick 3 gives base:3 with
            // previous base:2, while tick 0 has no previous URL.
            val currentUrl  = "$baseUrl:${streamTick.value}"
            val previousUrl = if (streamTick.value > 0) "$baseUrl:${streamTick.value - 1}" else null

            // Заголовки авторизации пересчитываются при смене настроек авторизации
            val authHeadersMap = remember(snapCfg?.authType, snapCfg?.authValue, snapCfg?.authHeader) {
                // The remember keys are only the auth fields, so a change to the URL alone keeps
                // the cached headers.
                if (snapCfg == null) emptyMap<String, String>()
                else buildStreamAuthHeaders(snapCfg.authType, snapCfg.authValue, snapCfg.authHeader)
            }

            StreamView(
                baseUrl,
                currentUrl,
                previousUrl,
                authHeadersMap,
                LogStreamError(ctx),
            )
        }
    }
}
