/*
 * Predicate matching host keys whose id equals the given id.
 */
package com.oblelor.dialer.ui

import com.oblelor.dialer.data.HostKeyInfo

internal class HostKeyIdMatcher(
    private val kid: Int,
) : (HostKeyInfo) -> Boolean {
    override fun invoke(it: HostKeyInfo): Boolean = it.id == kid
}
