package com.gallenia.tag.data.sms

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun SmsTraceEntry.displayLine(): String {
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    // at holds epoch seconds, so it is scaled to milliseconds here.
    val time = fmt.format(Date(at * 1000))
    val noteText = note?.let { " ($it)" }.orEmpty()
    return "$time ${direction ?: '?'}: ${(text)?.take(18) ?: ""}$noteText"
}
