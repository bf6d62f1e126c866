package com.example.m18diag

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.m18diag.screens.SetupScreenPreview
import com.example.m18diag.screens.StatusScreenPreview
import com.example.m18diag.screens.getM18FromDevice
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import stubs.StandInServers
import stubs.answerWifiRequests

/**
 * The 1.3 font scale lets the first test check that the app lowers it to 1.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(fontScale = 1.3f)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is the single shared auth instance, and accounts made in earlier tests stay in it,
     * which is why new emails are made unique with nanoTime.
     */
    private val auth = FirebaseAuth.getInstance()

    /**
     * Runs after every test so that no signed-in user carries over into the next test.
     */
    @After
    fun signOut() = auth.signOut()

    /**
     * Idling the main looper inside the wait runs posted work, such as auth listeners and toasts,
     * before each check. The wait fails after 5000 ms.
     */
    private fun waitForToast(text: String) = rule.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    private fun readBattery() {
        // The button is pressed only after the battery types have loaded, so the reading can be
        // matched to a type name.
        rule.waitUntil(5000) { rule.activity.batteryLookup.isNotEmpty() }
        rule.onNodeWithText("Read Battery").performClick()
        // The button is disabled while the read is pending, before the Wi-Fi request is answered.
        rule.onNodeWithText("Read Battery").assertIsNotEnabled()
        answerWifiRequests(rule.activity, true)
        // 1234567 is the serial number in the served sample reading; the upload test checks it
        // again.
        rule.waitUntil(5000) { rule.onAllNodesWithText("1234567").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Captures System.out while block runs and restores it even if block throws. Autoflush makes
     * each println reach the buffer at once.
     */
    private fun printed(block: () -> Unit): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setOut(stdout)
        }
        return out.toString()
    }

    private fun createAccount(): String {
        val email = "user${System.nanoTime()}@example.com"
        rule.activity.createAccount(email, "secret1")
        waitForToast("Account Created")
        return email
    }

    @Test
    fun startShowsBatteryScreenCapsFontScaleAndAsksPermissions() {
        // The configured 1.3 must have been capped to 1.1.
        assertEquals(1.1f, rule.activity.resources.configuration.fontScale)
        assertEquals("m18diag", rule.activity.getString(R.string.app_name))
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Both permissions are asked for in one request, with request code 1.
        assertEquals(1, request.requestCode)
        assertEquals(listOf(Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        rule.onNodeWithText("Read Battery").assertIsEnabled()

        rule.onNodeWithText("Account").performClick()
        for (text in listOf("Email", "Password", "Create Account", "Sign Out")) rule.onNodeWithText(text).assertExists()
    }

    @Test
    fun readBatteryFillsTheScreenAndNamesTheType() {
        readBattery()
        // 2021-03-08 04:00 UTC is still 2021-03-07 in Chicago.
        for (text in listOf("HO 6.0Ah", "2021-03-07", "730 (2.0 years)", "4012", "4013")) rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText("Read Battery").assertIsEnabled()
        // 99 is not among the served battery types, so the lookup falls back to a type named
        // Unknown.
        assertEquals("Unknown", rule.activity.getBatteryType(99).name)

        // A battery service that is down, or answers with something other than JSON, leaves the app running.
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions on background threads would not fail the test by themselves, so they are
        // collected here and checked after the old handler is restored.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            for (service in listOf(refusingUrl(), servers.url + "/nowhere")) {
                System.setProperty("m18diag.batteryService", service)
                rule.activity.getBatteryTypes()
            }
            // The background calls cannot be joined, so the test waits a fixed second for them to
            // fail.
            Thread.sleep(1000)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            // Restores all three address settings for the tests that follow.
            servers.pointTheAppHere()
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun unavailableNetworkToastsAndEnablesReadBattery() {
        rule.onNodeWithText("Read Battery").performClick()
        // Answering the request as not found unregisters the callback and then calls
        // onUnavailable.
        answerWifiRequests(rule.activity, false)
        waitForToast("Connection failed")
        rule.onNodeWithText("Read Battery").assertIsEnabled()

        // A reading that is not whole gives the button and the network back too.
        val sample = servers.reading
        // An empty JSON object lacks every field of a reading.
        servers.reading = "{}"
        try {
            rule.onNodeWithText("Read Battery").performClick()
            answerWifiRequests(rule.activity, true)
            rule.waitUntil(5000) {
                shadowOf(Looper.getMainLooper()).idle()
                rule.onAllNodes(hasText("Read Battery") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            servers.reading = sample
        }
        // The answering helper unregisters callbacks only on the unavailable path, so after the
        // incomplete reading the app must have unregistered its own callback.
        assertTrue(shadowOf(rule.activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test
    fun temperatureKeyDecidesForge() {
        val network = ShadowNetwork.newInstance(1)
        // Called directly on the test thread, without going through the UI.
        val forge = getM18FromDevice(network)
        assertTrue(forge.loaded && forge.is_forge)
        assertEquals(24, forge.temperature)

        val sample = servers.reading
        // Only the temperature key's name changes; the value stays 24, so only is_forge should
        // differ.
        servers.reading = sample.replace("temp_forge", "temp_nonforge")
        try {
            val nonForge = getM18FromDevice(network)
            assertTrue(nonForge.loaded)
            assertFalse(nonForge.is_forge)
            assertEquals(24, nonForge.temperature)
        } finally {
            servers.reading = sample
        }
    }

    @Test
    fun uploadSendsTheReadingWithTheIdToken() {
        // Being signed in is what makes the Upload button appear.
        createAccount()
        readBattery()
        rule.onNodeWithText("Upload").performClick()
        // This toast is shown at the click itself, before the post completes.
        assertEquals("Uploading...", ShadowToast.getTextOfLatestToast())
        waitForToast("Upload Successful")
        // Records are kept in arrival order, so the last one is this upload.
        val record = servers.records.last()
        val token = auth.currentUser!!.getIdToken(false).result.token
        assertEquals(token, record.idToken)
        assertEquals(1234567, record.serial_num)
        assertEquals(212, record.total_charge_count)
        // The manufacture date keeps its zone through the JSON round trip: 22:00 on March 7 in
        // Chicago, at UTC−6 in early March, is 04:00 UTC on March 8.
        assertEquals(ZonedDateTime.of(2021, 3, 7, 22, 0, 0, 0, ZoneId.of("America/Chicago")), record.mfg_date)

        // Two failure modes follow, a 404 from an unserved path and a refused connection, and each
        // must toast the same failure.
        System.setProperty("m18diag.diagServer", servers.url + "/nowhere")
        try {
            rule.onNodeWithText("Upload").performClick()
            waitForToast("Upload failed")
            System.setProperty("m18diag.diagServer", refusingUrl())
            rule.onNodeWithText("Upload").performClick()
            waitForToast("Upload failed")
        } finally {
            servers.pointTheAppHere()
        }
    }

    @Test
    fun createAccountOnTheSigninScreen() {
        rule.onNodeWithText("Account").performClick()
        rule.onNodeWithText("Email").performTextInput("new${System.nanoTime()}@example.com")
        rule.onNodeWithText("Create Account").performClick()
        waitForToast("Account Creation Failed")

        rule.onNodeWithText("Password").performTextInput("secret1")
        val printed = printed {
            rule.onNodeWithText("Create Account").performClick()
            waitForToast("Account Created")
            rule.waitForIdle()
        }
        assertTrue(auth.currentUser != null)
        // The screen listens once however often it is redrawn.
        assertEquals(printed, 1, printed.lines().count { it == "Firebase ID Token retrieved" })
    }

    @Test
    fun signInWithEmailAndPassword() {
        val email = createAccount()
        auth.signOut()
        rule.activity.signIn(email, "wrong1")
        waitForToast("Sign In Failed")
        rule.activity.signIn(email, "secret1")
        waitForToast("Signed In")
    }

    @Test
    fun signInButtonLaunchesTheSignInUi() {
        val printed = printed {
            // OK comes first and then CANCELED; the contract hands each result code on to the app.
            for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
                rule.onNodeWithText("Sign In").performClick()
                // Taking the next started intent consumes it, so each loop iteration sees its own
                // launch.
                val intent = shadowOf(rule.activity).nextStartedActivityForResult.intent
                assertEquals(AuthUI.ACTION_SIGN_IN, intent.action)
                shadowOf(rule.activity).receiveResult(intent, resultCode, null)
            }
        }
        // If "Signed in" is missing, indexOf gives −1 and fails the range check. If "signin
        // failed" is missing, the range 0 until −1 is empty and also fails. Positions 10 and 40
        // would pass.
        assertTrue(printed, printed.indexOf("Signed in") in 0 until printed.indexOf("signin failed"))
    }

    @Test
    fun signedInShowsSignOutAndUploadUntilSignOut() {
        createAccount()
        rule.onNodeWithText("Upload").assertExists()
        rule.onNodeWithText("Sign Out").performClick()
        rule.onNodeWithText("Sign In").assertExists()
        // Upload is shown only while a user is signed in.
        rule.onNodeWithText("Upload").assertDoesNotExist()

        // Once the battery screen is left, only the sign-in screen's listener hears a sign-out.
        createAccount()
        // Moves to the sign-in screen, so the battery screen leaves the composition.
        rule.onNodeWithText("Account").performClick()
        val printed = printed {
            rule.onNodeWithText("Sign Out").performClick()
            rule.waitForIdle()
        }
        // The captured output is the failure message, so a wrong count shows what was printed.
        assertEquals(printed, 1, printed.lines().count { it == "Signed out" })
    }

    @Test
    fun previewsRender() {
        // Replaces the activity's content with both previews; the test passes if composing them
        // throws nothing.
        rule.activity.setContent {
            SetupScreenPreview()
            StatusScreenPreview()
        }
        rule.waitForIdle()
    }

    companion object {
        private lateinit var servers: StandInServers

        @JvmStatic
        @BeforeClass
        fun startServers() {
            // Port 0 again lets the system choose a free port.
            servers = StandInServers.fromFiles(0)
            servers.pointTheAppHere()
        }

        /** An address on this machine where nothing listens, so connecting is refused. */
        private fun refusingUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

        @JvmStatic
        @AfterClass
        fun stopServers() = servers.stop()
    }
}
