/*
 * Groups a guest's local id, host label and state with its list of GuestNumberInfo, where
 * hostLastSeen may be null.
 */
package com.oblelor.dialer.data

data class GuestState(
    val localId: Int,
    val hostLabel: String,
    val state: ActionState,
    val numbers: List<GuestNumberInfo>,
    val hostLastSeen: String? = null
)
