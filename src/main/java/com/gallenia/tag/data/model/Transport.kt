package com.gallenia.tag.data.model

/** Channel an event travels over; [wire] is its lowercase name. */
enum class Transport { DATA, SMS;
    /**
     * Computed on each access: DATA gives "data", SMS gives "sms".
     */
    val wire get() = name.lowercase()
}
