package com.oblelor.dialer.data

/** A message shown in the app-wide popup: an action's result or an owner's word to a key holder. */
data class IncomingMessage(val title: String, val text: String)
