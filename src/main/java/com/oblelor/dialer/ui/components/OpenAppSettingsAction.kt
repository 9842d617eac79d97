/*
 * Acts as a no-argument callback that sends the user to the system settings page of this app.
 */
package com.oblelor.dialer.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

// Opens this app's system details page; failures to launch are ignored.
internal class OpenAppSettingsAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // The package-scheme URI names this app, and NEW_TASK lets a context that is not an
        // activity start the screen.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", ctx.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { ctx.startActivity(intent) } catch (_: Exception) { }
    }
}
