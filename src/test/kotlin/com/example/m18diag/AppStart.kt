package com.example.m18diag

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServers
import stubs.answerWifiRequests

/**
 * The start: Robolectric hosts the app as Android would, with the stand-in servers from stubs/ on
 * this machine. -Dpress="Read Battery,..." presses those buttons in turn, as a user would, and the
 * host joins the device's Wi-Fi when the app asks. Prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /**
     * An empty compose rule launches nothing itself; the ActivityScenario below supplies
     * MainActivity, and the rule only finds and presses nodes in it.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Port 0 lets the system choose a free port, and the servers' url reports the port that
        // was actually bound.
        val servers = StandInServers.fromFiles(0)
        servers.pointTheAppHere()
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // With the property unset, the empty string splits into one blank entry that the filter
        // drops, so nothing is pressed. With "Read Battery, Upload", both buttons are pressed,
        // each label trimmed.
        for (label in System.getProperty("press", "").split(",").filter { it.isNotBlank() }) {
            rule.onNodeWithText(label.trim()).performClick()
            rule.waitForIdle()
            // The press must be idled first so the app has registered its network request before
            // the request is answered as joined.
            answerWifiRequests(activity, true)
            // Thirty rounds of 100 ms sleep plus idling give work on other threads about three
            // seconds to finish and its results time to recompose.
            repeat(30) { Thread.sleep(100); rule.waitForIdle() }
        }
        println("Screen:")
        rule.onRoot().fetchSemanticsNode().texts().forEach { println("  $it") }
        println("Last toast: ${ShadowToast.getTextOfLatestToast()}")

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Native graphics mode makes this canvas draw real pixels; the bitmap is as large as the
        // decor view.
        view.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the stream throws before anything is
        // written.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        servers.stop()
    }

    private fun SemanticsNode.texts(): List<String> {
        // A node's Text property can hold several strings, which are joined with spaces into one
        // label.
        val label = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val value = config.getOrNull(SemanticsProperties.EditableText)?.text
        val line = listOfNotNull(label, value).joinToString(": ")
        // Nodes with neither a label nor a value add no line, and their children follow
        // depth-first, so the lines come out in tree order.
        return listOf(line).filter { it.isNotEmpty() } + children.flatMap { it.texts() }
    }
}
