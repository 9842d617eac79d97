/*
 * Wraps four kinds of list entries in one sealed type, each building its string key from a letter
 * prefix and its ids.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.data.BleObject
import com.oblelor.dialer.data.GuestBleObject
import com.oblelor.dialer.data.GuestNumberInfo
import com.oblelor.dialer.data.GuestState
import com.oblelor.dialer.data.HostNumberInfo

sealed class ObjItem(val key: String) {
    class Own(val n: HostNumberInfo) : ObjItem("h" + n.id)
    class Guest(val g: GuestState, val num: GuestNumberInfo) :
        ObjItem("g" + g.localId + "n" + num.id)
    class GuestBle(val gb: GuestBleObject) : ObjItem("gb" + gb.localKeyId + "b" + gb.bleId)
    class Ble(val b: BleObject) : ObjItem("b" + b.id)
}
