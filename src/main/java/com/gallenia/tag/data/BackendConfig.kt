package com.gallenia.tag.data

/**
 * BASE_URL calls first(), so BASE_URLS must never be empty.
 */
object BackendConfig {
    /**
     * Ordered list of API bases; the first entry is the primary one. The setting mafiatag.backend
     * (system property) or MAFIATAG_BACKEND (environment), a comma-separated list, replaces it.
     */
    val BASE_URLS: List<String> get() = (System.getProperty("mafiatag.backend") ?: System.getenv("MAFIATAG_BACKEND"))?.split(',') ?: listOf(
        "https://primary-backend.example/api",
        "https://fallback-backend.example",
    )

    // The first configured base.
    val BASE_URL: String get() = BASE_URLS.first()
}
