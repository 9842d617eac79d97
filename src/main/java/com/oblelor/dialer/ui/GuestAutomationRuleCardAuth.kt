/*
 * Renders the auth section of a guest automation rule card and saves auth choices. For an incoming
 * rule with authLevel "force" it shows only a fixed label. Otherwise it shows a pin/biometric/auto
 * segmented row, whose clicks come from PickAuthMode with the same inputs pickAuth takes. pickAuth
 * saves the mode first and, only when auth is required, asks for PIN setup or biometric
 * enrollment. The pinSetup flag links them: pickAuth sets it, the card shows PinSetupDialog while
 * it is true, and confirming the dialog saves "pin".
 */
package com.oblelor.dialer.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.oblelor.dialer.PinSetupDialog
import com.oblelor.dialer.R
import com.oblelor.dialer.store.Prefs

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.GuestAutomationRuleCardAuth(
    t: Prefs.GuestTemplate,
    bleId: Int?,
    keyId: Int,
    isIncoming: Boolean,
    numId: Int,
    refresh: MutableState<Int>,
    ctx: Context,
    snack: (String) -> Unit
) {
    // Forced incoming rules can't change mode here, and any authMode other than pin or biometric
    // is labelled as either.
    if (isIncoming && t.authLevel == "force") {
        Text(
            text = stringResource(when (t.authMode) {
                "pin" -> R.string.automation_auth_pin
                "biometric" -> R.string.automation_auth_biometric
                else -> R.string.automation_auth_either
            }),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(start = 14.dp)
        )
        return
    }
    val pinSetup = remember { mutableStateOf(false) }
    // Required when keyId is 0, the rule is incoming, or bleId is set. For example, keyId 5 on an
    // outgoing rule with bleId null gives false, so picks are saved without checks.
    val required = keyId == 0 || isIncoming || bleId != null

    // Disables minimum touch-target enforcement so the segmented buttons stay compact.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        GuestAutomationAuthContent(
            required = required,
            ctx = ctx,
            snack = snack,
            t = t,
            bleId = bleId,
            keyId = keyId,
            isIncoming = isIncoming,
            numId = numId,
            refresh = refresh,
            pinSetup = pinSetup
        )
    }
    // Dismissing only hides the dialog, because pickAuth has already saved "pin".
    if (pinSetup.value) {
        PinSetupDialog(
            { pinSetup.value = false },
            {
                pinSetup.value = false
                saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh) {
                    it.copy(authMode = "pin")
                }
            }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.GuestAutomationAuthContent(
    required: Boolean,
    t: Prefs.GuestTemplate,
    bleId: Int?,
    keyId: Int,
    isIncoming: Boolean,
    numId: Int,
    refresh: MutableState<Int>,
    ctx: Context,
    snack: (String) -> Unit,
    pinSetup: MutableState<Boolean>
) {
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 8.dp, top = 6.dp),
        space = SegmentedButtonDefaults.BorderWidth
    ) {
        // Index i and count 3 give each button its first, middle or last shape, so adding a mode
        // means changing the count.
        listOf("pin", "biometric", "auto").forEachIndexed { i, mode ->
            SegmentedButton(
                selected = t.authMode == mode,
                onClick = PickAuthMode(mode, required, ctx, snack, t, bleId, keyId, isIncoming, numId, refresh, pinSetup),
                shape = SegmentedButtonDefaults.itemShape(i, 3),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = SegAccent,
                    activeContentColor = MaterialTheme.colorScheme.onPrimary,
                    activeBorderColor = SegAccent
                ),
                label = { Text(stringResource(when (mode) {
                    "pin" -> R.string.auth_mode_pin
                    "biometric" -> R.string.auth_mode_biometric
                    else -> R.string.auth_mode_auto
                }), maxLines = 1) }
            )
        }
    }
}

// Saves the chosen mode; when auth is enforced, also makes sure the mode can actually be used.
internal fun pickAuth(
    required: Boolean,
    ctx: Context,
    snack: (String) -> Unit,
    t: Prefs.GuestTemplate,
    bleId: Int?,
    keyId: Int,
    isIncoming: Boolean,
    numId: Int,
    refresh: MutableState<Int>,
    pinSetup: MutableState<Boolean>,
    authMode: String
) {
    // Saved before any check, so the mode stays even if PIN setup is cancelled or enrollment
    // fails.
    saveGuestTemplate(t, bleId, keyId, isIncoming, numId, refresh) {
        it.copy(authMode = authMode)
    }
    if (!required) return
    // A missing PIN opens the setup dialog through the shared pinSetup flag.
    if (authMode == "pin" && !Prefs.hasUserPin()) {
        pinSetup.value = true
    }
    if (authMode == "biometric") {
        val b = BiometricManager.from(ctx)
        // Any result other than BIOMETRIC_SUCCESS sends the user to enroll.
        if (b.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
            // From API 30 the enroll screen can be limited to weak biometrics, and older versions
            // open fingerprint enrollment.
            val enroll = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_WEAK)
            else Intent(Settings.ACTION_FINGERPRINT_ENROLL)
            // NEW_TASK lets a non-Activity context start the screen. If this throws, security
            // settings are tried, and if that throws too, a snack reports it.
            runCatching { ctx.startActivity(enroll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .recoverCatching { ctx.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                .onFailure { snack(ctx.getString(R.string.bio_not_enrolled)) }
        }
    }
}
