package com.oblelor.dialer.ui

import androidx.compose.runtime.MutableState

class AddObjectSheetClaimCodeChanged (
    private val claimCode: MutableState<String>,
    private val claimError: MutableState<String?>
) : (String) -> Unit
{
    override operator fun invoke (it: String)
    {
        // Normalise the pasted code: upper case, no line breaks, no surrounding blanks
        claimCode.value = it.uppercase().replace("\n", "")
            .replace("\r", "").trim()
        // Any edit clears the previous claim error, even when the normalised code comes out
        // unchanged.
        claimError.value = null
    }
}
