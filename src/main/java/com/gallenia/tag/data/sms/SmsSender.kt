package com.gallenia.tag.data.sms

import android.content.Context
import android.os.Build
import android.telephony.SmsManager

class SmsSender(private val context: Context, private val trace: SmsTrace) {
    /** Returns true once the message has been handed to the radio;
     *  delivery itself is not confirmed. */
    fun send(phoneNumber: String, body: String): Boolean = try {
        // On API 31 and later the manager comes from the context; older versions fall back to the
        // deprecated default.
        val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }
        manager.sendTextMessage(phoneNumber, null, body, null, null)
        trace.add("sent", phoneNumber, body, "handed to radio")
        true
    } catch (e: Exception) {
        // Any failure is logged and turned into false, so callers never see the exception.
        trace.add("error", phoneNumber, body, e.message ?: e.javaClass.simpleName)
        false
    }
}
