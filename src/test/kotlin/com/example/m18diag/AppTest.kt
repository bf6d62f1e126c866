package com.example.m18diag

import android.Manifest
import android.app.Activity
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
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
import java.time.ZoneId
import java.time.ZonedDateTime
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

@RunWith(RobolectricTestRunner::class)
@Config(fontScale = 1.3f)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val auth = FirebaseAuth.getInstance()

    @After
    fun signOut() = auth.signOut()

    private fun waitForToast(text: String) = rule.waitUntil(5000) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    private fun readBattery() {
        rule.waitUntil(5000) { rule.activity.batteryLookup.isNotEmpty() }
        rule.onNodeWithText("Read Battery").performClick()
        rule.onNodeWithText("Read Battery").assertIsNotEnabled()
        answerWifiRequests(rule.activity, true)
        rule.waitUntil(5000) { rule.onAllNodesWithText("1234567").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun createAccount(): String {
        val email = "user${System.nanoTime()}@example.com"
        rule.activity.createAccount(email, "secret1")
        waitForToast("Account Created")
        return email
    }

    @Test
    fun startShowsBatteryScreenCapsFontScaleAndAsksPermissions() {
        assertEquals(1.1f, rule.activity.resources.configuration.fontScale)
        assertEquals("m18diag", rule.activity.getString(R.string.app_name))
        val request = shadowOf(rule.activity).lastRequestedPermission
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
        assertEquals("Unknown", rule.activity.getBatteryType(99).name)
    }

    @Test
    fun unavailableNetworkToastsAndEnablesReadBattery() {
        rule.onNodeWithText("Read Battery").performClick()
        answerWifiRequests(rule.activity, false)
        waitForToast("Connection failed")
        rule.onNodeWithText("Read Battery").assertIsEnabled()
    }

    @Test
    fun temperatureKeyDecidesForge() {
        val network = ShadowNetwork.newInstance(1)
        val forge = getM18FromDevice(network)
        assertTrue(forge.loaded && forge.is_forge)
        assertEquals(24, forge.temperature)

        val sample = servers.reading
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
        createAccount()
        readBattery()
        rule.onNodeWithText("Upload").performClick()
        assertEquals("Uploading...", ShadowToast.getTextOfLatestToast())
        waitForToast("Upload Successful")
        val record = servers.records.last()
        val token = auth.currentUser!!.getIdToken(false).result.token
        assertEquals(token, record.idToken)
        assertEquals(1234567, record.serial_num)
        assertEquals(212, record.total_charge_count)
        assertEquals(ZonedDateTime.of(2021, 3, 7, 22, 0, 0, 0, ZoneId.of("America/Chicago")), record.mfg_date)

        System.setProperty("m18diag.diagServer", servers.url + "/nowhere")
        try {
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
        rule.onNodeWithText("Create Account").performClick()
        waitForToast("Account Created")
        assertTrue(auth.currentUser != null)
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
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
                rule.onNodeWithText("Sign In").performClick()
                val intent = shadowOf(rule.activity).nextStartedActivityForResult.intent
                assertEquals(AuthUI.ACTION_SIGN_IN, intent.action)
                shadowOf(rule.activity).receiveResult(intent, resultCode, null)
            }
        } finally {
            System.setOut(stdout)
        }
        val printed = out.toString()
        assertTrue(printed, printed.indexOf("Signed in") in 0 until printed.indexOf("signin failed"))
    }

    @Test
    fun signedInShowsSignOutAndUploadUntilSignOut() {
        createAccount()
        rule.onNodeWithText("Upload").assertExists()
        rule.onNodeWithText("Sign Out").performClick()
        rule.onNodeWithText("Sign In").assertExists()
        rule.onNodeWithText("Upload").assertDoesNotExist()
    }

    @Test
    fun previewsRender() {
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
            servers = StandInServers.fromFiles(0)
            servers.pointTheAppHere()
        }

        @JvmStatic
        @AfterClass
        fun stopServers() = servers.stop()
    }
}
