/*
 * Two-value enum recording where an Action comes from: HOST_OWN or GUEST.
 */
package com.oblelor.dialer.data

enum class ActionSource { HOST_OWN, GUEST }
