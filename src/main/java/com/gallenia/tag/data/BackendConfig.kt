package com.gallenia.tag.data

/**
 * BASE_URL calls first(), so BASE_URLS must never be empty.
 */
object BackendConfig {
    /**
     * Ordered list of API bases; the first entry is the primary one.
     */
    val BASE_URLS = listOf(
        "https://primary-backend.example/api",
        "https://fallback-backend.example",
    )

    // The first configured base.
    val BASE_URL: String get() = BASE_URLS.first()
}
