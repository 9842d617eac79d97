package com.oblelor.dialer

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.ui.theme.DialerTheme
import com.oblelor.dialer.widget.KeyWidgetProvider

/** The launcher activity: hosts DialerApp and hands a widget tap to it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its first intent again: that tap was taken already.
        if (savedInstanceState == null) takeWidgetTap(intent)
        setContent { DialerTheme { DialerApp(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeWidgetTap(intent)
    }

    private fun takeWidgetTap(intent: Intent?) {
        intent?.getStringExtra(KeyWidgetProvider.EXTRA_ACTION_KEY)?.takeIf { it.isNotBlank() }
            ?.let { AppState.pendingWidgetFire.value = it }
    }

    override fun onResume() {
        super.onResume()
        AppState.appForeground.value = true
    }

    override fun onPause() {
        AppState.appForeground.value = false
        super.onPause()
    }
}
