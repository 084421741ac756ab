/*
 * On each creation, the activity sets up AppGraph and starts background IO work before showing the
 * Compose navigation UI. That work forwards queued relay fixes and then pulls the server log once
 * the session's end time has passed. The coroutine runs in a standalone scope that is not tied to
 * this activity's lifecycle.
 */
package com.gallenia.tag

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.gallenia.tag.ui.navigation.AppNav
import com.gallenia.tag.ui.theme.MafiaTagTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before the coroutine below, which reads AppGraph properties. Repeat calls
        // return early.
        AppGraph.init(this)

        // Drain any SMS-relayed location fixes into the backend.
        CoroutineScope(Dispatchers.IO).launch {
            val forwarded = AppGraph.repository.flushRelayQueue(AppGraph.relayQueue)
            // The counter grows across launches, and only a positive forwarded count is added.
            if (forwarded > 0) AppGraph.relayStats.forwarded += forwarded
            // Best-effort pull of the server-side movement log once the
            // round has ended.
            val session = AppGraph.repository.session()
            // endsAt is compared in whole seconds. For example, with endsAt = 1000 and a clock of
            // 1_000_500 ms, 1_000_500 / 1000 = 1000, which is ≥ 1000, so the sync runs.
            if (
                session != null &&
                session.endsAt != null &&
                System.currentTimeMillis() / 1000 >= session.endsAt
            ) {
                // Failures here are swallowed. An exception from flushRelayQueue above is not
                // caught and would end the coroutine before reaching this step.
                runCatching { AppGraph.repository.syncLog() }
            }
        }

        enableEdgeToEdge()
        setContent {
            MafiaTagTheme {
                AppNav()
            }
        }
    }
}
