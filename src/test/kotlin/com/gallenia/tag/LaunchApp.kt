package com.gallenia.tag

import android.app.Activity
import android.app.Service
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * The start, not a test: launches the manifest's launcher activity under Robolectric as a phone's
 * launcher would and prints what the screen shows. Surefire runs it only when asked:
 *   mvn -q test -Dtest=LaunchApp -Dinput="click Observer; click Create game"
 * With -Dinput=@FILE the steps are read from FILE, one a line, as they are written, until "quit".
 * Each step is what the user or the phone does, and the screen is printed after it:
 * "click TEXT", "type LABEL=TEXT", "tap X,Y" (on the screen, in pixels), "allow" (grant the
 * permissions asked for), "fix LAT,LON" (a GPS fix), "sms FROM TEXT" (an incoming text) and "wait SECONDS". As the phone's system does,
 * it runs the services the app starts and stops, and it prints the texts the app sends.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: Activity

    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName)) { "No launcher activity" }
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            scenario.onActivity { activity = it }
            settle()
            show("start")
            steps(System.getProperty("input").orEmpty()).forEach { step ->
                act(step)
                settle()
                show(step)
            }
        }
    }

    /** The steps of -Dinput, or of the file that -Dinput=@FILE names, read as lines are added until "quit". */
    private fun steps(input: String): Sequence<String> {
        if (!input.startsWith("@")) return input.split(';').asSequence().map { it.trim() }.filter { it.isNotEmpty() }
        val reader = java.io.File(input.removePrefix("@")).bufferedReader()
        return generateSequence {
            var line = reader.readLine()
            while (line == null) {
                passTime(Duration.ofMillis(200))
                line = reader.readLine()
            }
            line.trim()
        }.filter { it.isNotEmpty() }.takeWhile { it != "quit" }
    }

    private fun act(step: String) {
        val (verb, arg) = step.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "click" -> clickable(arg).performScrollToIfNeeded().performClick()
            "type" -> {
                val (label, text) = arg.split('=', limit = 2)
                compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollToIfNeeded().performTextReplacement(text)
            }
            "allow" -> {
                val request = checkNotNull(shadowOf(activity).lastRequestedPermission) { "No permission was asked for" }
                shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(
                    request.requestCode,
                    request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
                )
            }
            "fix" -> arg.split(',').map { it.trim().toDouble() }.let { (lat, lon) -> activity.gpsFix(lat, lon, Duration.ZERO) }
            "tap" -> arg.split(',').map { it.trim().toFloat() }.let { (x, y) ->
                compose.onAllNodes(isRoot()).onFirst().performTouchInput { click(Offset(x, y)) }
            }
            "sms" -> arg.split(' ', limit = 2).let { (from, text) -> activity.deliverSms(from, text) }
            "wait" -> passTime(Duration.ofSeconds(arg.toLong()))
            else -> error("Unknown step: $step")
        }
    }

    /** The node showing [text], or for a label beside a radio button, that button. */
    private fun clickable(text: String): SemanticsNodeInteraction {
        val node = compose.onNode(hasText(text)).fetchSemanticsNode()
        if (node.config.contains(SemanticsActions.OnClick)) return compose.onNode(hasText(text))
        val siblings = node.parent?.children.orEmpty()
        val button = siblings.take(siblings.indexOfFirst { it.id == node.id }).lastOrNull { it.config.contains(SemanticsActions.OnClick) }
            ?: return compose.onNode(hasText(text))
        return compose.onNode(SemanticsMatcher("node ${button.id}") { it.id == button.id })
    }

    private fun SemanticsNodeInteraction.performScrollToIfNeeded() =
        apply { runCatching { performScrollTo() } }

    /** Lets the app's background calls finish while the phone's clock moves with real time. */
    private fun settle() = repeat(10) { passTime(Duration.ofMillis(200)) }

    private fun passTime(duration: Duration) {
        val step = Duration.ofMillis(200)
        var left = duration
        while (!left.isNegative && !left.isZero) {
            Thread.sleep(step.toMillis())
            ShadowLooper.idleMainLooper(step.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
            compose.waitForIdle()
            runServices()
            left -= step
        }
    }

    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var lastSms: Any? = null

    /** Creates and starts what the app started, destroys what it or the service itself stopped. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val system = shadowOf(activity.application)
        generateSequence { system.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .startCommand(0, 1)
        }
        val stopped = generateSequence { system.nextStoppedService }.map { it.component!!.className }.toSet()
        services.entries.removeAll { (name, controller) ->
            (name in stopped || shadowOf(controller.get()).isStoppedBySelf).also { if (it) controller.destroy() }
        }
    }

    private fun show(step: String) {
        println("---- $step")
        val sms = shadowOf(activity.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        if (sms != null && sms !== lastSms) println("[sent SMS to ${sms.destinationAddress}: ${sms.text}]")
        lastSms = sms
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, "") }
    }

    private fun print(node: SemanticsNode, indent: String) {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val edit = c.getOrNull(SemanticsProperties.EditableText)?.text
        val line = when {
            edit != null -> "$text: [$edit]"
            text != null && c.contains(SemanticsActions.OnClick) ->
                if (c.contains(SemanticsProperties.Disabled)) "($text, disabled)" else "($text)"
            c.getOrNull(SemanticsProperties.Selected) != null -> if (c[SemanticsProperties.Selected]) "(x)" else "( )"
            else -> text
        }
        if (line != null) println(indent + line)
        node.children.forEach { print(it, if (line != null) "$indent  " else indent) }
    }
}
