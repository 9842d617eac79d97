package com.oblelor.dialer.ui

internal class ShareKeyUrlAction(
    private val ctx: android.content.Context,
    private val welcomeText: String,
    private val keyUrl: String,
) : () -> Unit {
    override fun invoke() {
        // Format: [welcome message]\n\n[key url]
        val text = buildString {
            // A blank welcome is dropped entirely, so the shared text is just the URL with no
            // leading blank lines.
            if (welcomeText.isNotBlank()) {
                append(welcomeText)
                append("\n\n")
            }
            append(keyUrl)
        }
        val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, text)
        }
        // The chooser asks for a target app each time.
        ctx.startActivity(
            android.content.Intent.createChooser(
                send,
                ctx.getString(com.oblelor.dialer.R.string.guests_share_chooser)
            )
        )
    }
}
