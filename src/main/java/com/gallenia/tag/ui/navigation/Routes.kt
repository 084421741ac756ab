package com.gallenia.tag.ui.navigation

/**
 * Top-level app navigation routes. Players go MODE -> JOIN({mode}) -> MAP;
 * the observer goes MODE -> HOST_SETUP -> MAP.
 */
object Routes {
    const val MODE = "mode"
    const val JOIN = "join/{mode}"
    const val HOST_SETUP = "host-setup"
    const val BOUNDARY_EDITOR = "boundary-editor"
    const val MAP = "map"
    const val STATS = "stats"

    /**
     * Fills JOIN's {mode}, read back as the "mode" argument; a mode containing '/' would not match
     * JOIN.
     */
    fun join(mode: String) = "join/$mode"
}
