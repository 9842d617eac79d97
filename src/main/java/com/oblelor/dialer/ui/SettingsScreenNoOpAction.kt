package com.oblelor.dialer.ui

/** A [()->Unit] that does nothing. */
internal object SettingsScreenNoOpAction : () -> Unit {
    /**
     * Empty body, so this one shared instance has no effect however often it is invoked.
     */
    override fun invoke() {}
}
