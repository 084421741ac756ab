package com.gallenia.tag.data.sms

/** Outcome of relaying one SMS payload to the server. */
sealed class RelayResult {
    /** The server accepted it; the queue drops it. */
    object Delivered : RelayResult()

    /** The server rejected it for good; the queue drops it. */
    data class Permanent(val message: String) : RelayResult()

    /** A transient failure; the payload stays queued. */
    data class Retry(val message: String) : RelayResult()
}
