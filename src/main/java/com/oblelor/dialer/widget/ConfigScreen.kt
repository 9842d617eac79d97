package com.oblelor.dialer.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.R
import com.oblelor.dialer.data.Action
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.store.Prefs

/** The widget's setup: pick the action the widget shows and fires. */
@Composable
fun ConfigScreen(onPicked: (Action) -> Unit, onCancel: () -> Unit) {
    val actions = remember { AppState.reload(); AppState.computeActions() }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.widget_config_title), style = MaterialTheme.typography.titleLarge)
            if (actions.isEmpty()) Text(stringResource(R.string.widget_config_empty), Modifier.padding(vertical = 16.dp))
            LazyColumn(Modifier.weight(1f)) {
                items(actions, key = { it.key }) { a ->
                    Text(
                        Prefs.getOverride(a.key).first ?: a.originalLabel,
                        Modifier.fillMaxWidth().clickable { onPicked(a) }.padding(vertical = 14.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            TextButton(onCancel) { Text(stringResource(R.string.btn_cancel)) }
        }
    }
}
