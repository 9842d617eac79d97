/*
 * Configures a key widget by reading its id from the launching intent, showing a Compose picker,
 * and then handling the choice. Picking an action stores its key for that id, redraws the widget
 * and returns RESULT_OK with the id. Cancelling or a missing id just finishes, so the caller gets
 * the RESULT_CANCELED set at startup.
 */
package com.oblelor.dialer.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

import com.oblelor.dialer.host.HostService
import com.oblelor.dialer.store.Prefs
import com.oblelor.dialer.ui.theme.DialerTheme

/**
 * Экран настройки виджета-клавиши: пользователь выбирает действие,
 * оно привязывается к виджету, и виджет перерисовывается.
 */
class KeyWidgetConfigActivity : AppCompatActivity() {
    /**
     * Holds INVALID_APPWIDGET_ID until onCreate reads the intent extra; the onPicked lambda reads
     * it later.
     */
    private var widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Сначала предполагаем отмену, пока пользователь не выберет действие.
        setResult(RESULT_CANCELED)

        Prefs.init(this)

        // Both a missing extras bundle and a missing key give INVALID_APPWIDGET_ID.
        widgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish(); return
        }

        // Запускаем хост-сервис
        HostService.start(this)

        setContent {
            DialerTheme {
                // The binding is stored before renderWidget runs, and the OK result echoes the
                // same id in EXTRA_APPWIDGET_ID.
                ConfigScreen(
                    onPicked = { action ->
                        Prefs.setWidgetBinding(widgetId, action.key)
                        val mgr = AppWidgetManager.getInstance(this)
                        KeyWidgetProvider.renderWidget(this, mgr, widgetId)
                        val result = Intent().putExtra(
                            AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId
                        )
                        setResult(RESULT_OK, result)
                        finish()
                    },
                    onCancel = { finish() },
                )
            }
        }
    }
}
