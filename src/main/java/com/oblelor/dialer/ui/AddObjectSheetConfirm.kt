/*
 * Handles the confirm action of the add-object sheet, reading every input from the Compose states
 * it is built with. For the "ble" type it checks runtime permissions and whether the adapter is
 * on. When a system dialog is needed first, it stores the pairing lambda in pendingBleActionState,
 * so pairing only starts once something runs that stored lambda. Any other type is checked against
 * the host number limit, then shown as loading with step "1/3" and handed to saveObject on
 * saveScope. Both paths copy the state values before a coroutine starts, so later edits in the
 * sheet don't change an operation already running.
 */
package com.oblelor.dialer.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.oblelor.dialer.R
import com.oblelor.dialer.ble.BlePair
import com.oblelor.dialer.data.AppState
import com.oblelor.dialer.net.Api
import com.oblelor.dialer.store.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The class implements () -> Unit, so an instance can be passed directly wherever a plain click
 * callback is expected.
 */
internal class AddObjectSheetConfirm(
    private val phoneState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val objTypeState: MutableState<String>,
    private val webhookModeState: MutableState<String>,
    private val webhookUrlState: MutableState<String>,
    private val webhookSecretState: MutableState<String>,
    private val deviceClaimModeState: MutableState<Boolean>,
    private val claimCodeState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val savingStepState: MutableState<String>,
    private val claimErrorState: MutableState<String?>,
    private val deviceCredsState: MutableState<Pair<String, String>?>,
    private val bleRssiState: MutableState<Float>,
    private val bleSimplePairState: MutableState<Boolean>,
    private val blePairState: MutableState<BlePair.State>,
    private val pendingBleActionState: MutableState<(() -> Unit)?>,
    private val ctx: Context,
    private val blePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val bleEnableLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val phonePermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val onError: (String) -> Unit,
    private val onCreated: (Pair<String, String>?) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
                    if (objTypeState.value == "ble") {
                        // These values are copied when confirm is pressed. If runPair only runs
                        // after a permission or enable dialog, it still uses them. Values typed
                        // into the sheet in the meantime are ignored.
                        val snapName = nameState.value
                        // The Float is cut toward zero by toInt, so -67.8 becomes -67.
                        val snapRssi = bleRssiState.value.toInt()
                        val snapSimple = bleSimplePairState.value
                        // This lambda is either run at once or stored, so the same work can be
                        // started again after a system dialog returns.
                        val runPair: () -> Unit = {
                            loadingState.value = true
                            saveScope.launch {
                                // Register the host first if it has none yet; a failure here
                                // doesn't stop the pairing below.
                                if (!Prefs.isHostRegistered) {
                                    // runCatching absorbs any exception from registerHost, from
                                    // either getString lookup or from reload, so pairing still
                                    // runs after a failed registration.
                                    runCatching {
                                        val reg = Api.registerHost("android-host")
                                        Prefs.deviceId = reg.getString("device_id")
                                        Prefs.deviceSecret = reg.getString("device_secret")
                                        // AppState.reload is moved to the main dispatcher, the
                                        // same one pairDone below runs on.
                                        withContext(Dispatchers.Main) {
                                            AppState.reload()
                                        }
                                    }
                                }
                                // Each progress state from BlePair.run is written straight into
                                // blePairState. The final result goes to pairDone on the main
                                // dispatcher, together with the dismiss callback and the loading
                                // state.
                                val pair = BlePair.run(ctx, snapName, snapRssi, snapSimple) { st -> blePairState.value = st }
                                withContext(Dispatchers.Main) { pairDone(pair, onDismiss, loadingState) }
                            }
                        }
                        // From Android 12 (API 31) BLE needs the BLUETOOTH_SCAN and
                        // BLUETOOTH_CONNECT runtime permissions. Older versions need fine location
                        // for scanning.
                        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            listOf(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                            )
                        } else {
                            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                        // Only permissions not yet granted are requested. With SCAN granted and
                        // CONNECT denied, the array holds only CONNECT.
                        val missing = perms.filter {
                            ContextCompat.checkSelfPermission(ctx, it) !=
                                PackageManager.PERMISSION_GRANTED
                        }
                        // The adapter is not checked on this branch. That check happens on a later
                        // confirm, once every permission is granted.
                        if (missing.isNotEmpty()) {
                            pendingBleActionState.value = runPair
                            blePermLauncher.launch(missing.toTypedArray())
                        } else {
                            // The safe cast and the nullable adapter both end in null when the
                            // device offers no Bluetooth. That case becomes an error state instead
                            // of a crash.
                            val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                            if (adapter == null) {
                                blePairState.value = BlePair.State.Error("Bluetooth недоступен")
                            } else if (!adapter.isEnabled) {
                                pendingBleActionState.value = runPair
                                // Launching ACTION_REQUEST_ENABLE can throw SecurityException. It
                                // is turned into an error state for the sheet to show.
                                try {
                                    bleEnableLauncher.launch(
                                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                                    )
                                } catch (e: SecurityException) {
                                    blePairState.value = BlePair.State.Error("Нет разрешения управлять Bluetooth")
                                }
                            } else {
                                runPair()
                            }
                        }
                        // The BLE path returns here, so the number limit below applies only to
                        // non-BLE objects.
                        return
                    }
                    // The limit only applies once the host is registered. With 3 numbers and a
                    // maximum of 3, an unregistered host still goes on to save.
                    if (AppState.hostNumbers.size >= AppState.maxNumbers && Prefs.isHostRegistered) {
                        // The message is built from the string resource, formatted with the
                        // current maximum.
                        AppState.limitReachedMsg.value = ctx.getString(R.string.add_object_limit_reached, AppState.maxNumbers)
                        return
                    }
                    loadingState.value = true
                    savingStepState.value = "1/3"
                    // All form fields are copied here, on the calling thread, before the coroutine
                    // reads them.
                    val snapPhone = phoneState.value
                    val snapName = nameState.value
                    val snapType = objTypeState.value
                    val snapMode = webhookModeState.value
                    val snapUrl = webhookUrlState.value
                    val snapSecret = webhookSecretState.value
                    val snapClaimMode = deviceClaimModeState.value
                    val snapClaimCode = claimCodeState.value
                    // Saving runs on saveScope; the loading/step states above are set
                    // before the coroutine starts.
                    saveScope.launch {
                        // saveObject gets the mutable states themselves, not their values.
                        // Anything it writes to savingStep, loading, claimError or deviceCreds
                        // shows directly in the sheet.
                        saveObject(
                            curType = snapType,
                            curClaimMode = snapClaimMode,
                            curClaimCode = snapClaimCode,
                            curName = snapName,
                            curPhone = snapPhone,
                            curWhMode = snapMode,
                            curWhUrl = snapUrl,
                            curWhSecret = snapSecret,
                            phonePermLauncher = phonePermLauncher,
                            savingStep = savingStepState,
                            ctx = ctx,
                            loading = loadingState,
                            claimError = claimErrorState,
                            deviceCreds = deviceCredsState,
                            onCreated = onCreated,
                            onError = onError,
                        )
                    }
    }
}
