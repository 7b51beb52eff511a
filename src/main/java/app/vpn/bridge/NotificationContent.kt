package app.vpn.bridge

/// Notification channel, title and text.
data class Content(
    @JvmField val channel: String,
    @JvmField val title: String,
    @JvmField val text: String,
)
