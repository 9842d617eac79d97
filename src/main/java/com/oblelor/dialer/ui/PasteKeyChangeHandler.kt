package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

/** Stores the pasted key with line breaks removed and surrounding whitespace trimmed. */
internal class PasteKeyChangeHandler(private val pasteKey: MutableState<String>) : Function1<String, Unit> { override fun invoke(text: String) { pasteKey.value = text.replace("\n", "").replace("\r", "").trim() } }
