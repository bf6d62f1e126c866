/*
 * Reads diagnostic data from a battery adapter over its own Wi-Fi network, shows it on a Compose
 * screen, and uploads it to a diagnostic server once the user is signed in. Pressing Read Battery
 * requests the adapter network with getWifiNetwork. When that network comes up, getM18FromDevice
 * runs on a background executor over it, and the result is posted to the view model on the main
 * thread. A Firebase auth listener keeps idToken current, which is pushed into the view model on
 * every recomposition and decides whether Sign In or Sign Out plus Upload are shown. updateClicked
 * disables reading and shows a spinner until the network callback finishes.
 */
package com.example.m18diag.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.m18diag.MainActivity
import com.example.m18diag.states.BatteryDataState
import com.example.m18diag.viewmodels.BatteryDataViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds a request for the adapter's Wi-Fi network, matched by a fixed SSID and WPA2 passphrase,
 * so the system connects to that one network for this request instead of changing the device's
 * default network.
 */
fun getWifiNetwork(): NetworkRequest {
    val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
        .setSsid("espm18")
        .setWpa2Passphrase("m18passwd")
        .build()

    return NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .setNetworkSpecifier(wifiNetworkSpecifier)
        .build()
}

fun getM18FromDevice(network: Network): BatteryDataState {
    // The socket factory binds every connection to the requested network, so the request reaches
    // the adapter even while the default route is mobile data or another Wi-Fi. No retry is made,
    // and the whole call is capped at 10 seconds.
    val client = OkHttpClient.Builder()
        .socketFactory(network.socketFactory)
        .retryOnConnectionFailure(false)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    // The base URL comes from a system property and falls back to a built-in device address; the
    // path is always appended after it.
    val url = "${System.getProperty("m18diag.device", "http://192.168.4.1")}/getM18"

    val req = Request.Builder().url(url).get().build()

    // Starts from an all-zero state with loaded false. That state is what comes back when the body
    // is null or the call times out.
    val m18Data = BatteryDataState(intArrayOf(0, 0, 0, 0, 0), 0.0, 0, 0, 0, 0, ZonedDateTime.now(), 0, 0, false, 0, false)

    try {
        val response = client.newCall(req).execute()
        val body = response.body
        if (body != null) {
            val json = JSONObject(body.string())

            // Each cell re-reads the array. An array shorter than five throws JSONException, and
            // an element that is not an Int throws ClassCastException; neither is caught here, so
            // both reach the caller.
            m18Data.cell_voltage[0] = json.getJSONArray("cell_voltage")[0] as Int
            m18Data.cell_voltage[1] = json.getJSONArray("cell_voltage")[1] as Int
            m18Data.cell_voltage[2] = json.getJSONArray("cell_voltage")[2] as Int
            m18Data.cell_voltage[3] = json.getJSONArray("cell_voltage")[3] as Int
            m18Data.cell_voltage[4] = json.getJSONArray("cell_voltage")[4] as Int

            m18Data.first_charge_days = json.getInt("first_charge_days")
            m18Data.num_tool_overheats = json.getInt("num_tool_overheats")
            m18Data.total_charge_time = json.getInt("total_charge_time")
            m18Data.total_charge_count = json.getInt("total_charge_cnt")


            // mfg_date is epoch seconds read as an Int and widened. For example, ts = 0 is
            // 1970-01-01T00:00Z, which is shown in the fixed zone as 1969-12-31T18:00-06:00.
            val ts: Long = json.getInt("mfg_date").toLong()
            m18Data.mfg_date = ZonedDateTime.ofInstant(Instant.ofEpochSecond(ts), ZoneId.of("America/Chicago"))
            println(ts)
            println(m18Data.mfg_date)

            m18Data.serial_num = json.getInt("serial_num")
            m18Data.battery_type = json.getInt("battery_type")

            // Which key is present decides is_forge: temp_forge sets true, otherwise temp_nonforge
            // sets false. If neither key exists, the second JSONException escapes the function.
            try {
                m18Data.temperature = json.getInt("temp_forge")
                m18Data.is_forge = true
            } catch (e: JSONException) {
                m18Data.temperature = json.getInt("temp_nonforge")
                m18Data.is_forge = false
            }

            // Set only after every field above parsed without throwing.
            m18Data.loaded = true
        }

        // Closed only on the normal path; an exception thrown while parsing skips this line.
        response.close()
    } catch (e: java.io.InterruptedIOException) {
        println("Response timeout")
    }
    return m18Data
}


/**
 * Serializes the given state and posts it in the background, returning 0 at once before the upload
 * completes; the outcome is reported only by a toast. This client has no network binding, so it
 * uses whichever network is currently the default.
 */
fun updateData(batteryData: BatteryDataState, context: Context): Int {
    Toast.makeText(context, "Uploading...", Toast.LENGTH_LONG).show()

    val client = OkHttpClient.Builder().retryOnConnectionFailure(false).callTimeout(10, TimeUnit.SECONDS).build()
    val url = "${System.getProperty("m18diag.diagServer", "https://diag-server.example")}/query/addBattery"

    // encodeDefaults makes properties still at their default values appear in the JSON instead of
    // being left out.
    val json = Json { encodeDefaults = true }
    val jsonString = json.encodeToString(BatteryDataState.serializer(),  batteryData)
    println(jsonString)

    val mediaType = "application/json".toMediaType()
    val req = Request.Builder().url(url).post(jsonString.toRequestBody(mediaType)).build()

    Executors.newSingleThreadExecutor().execute {
        var msg : String
        try {
            val response = client.newCall(req).execute()
            val code = response.code
            // Only exactly 200 counts as success; for example, 201 or 204 shows "Upload failed".
            msg = if (code == 200) {
                "Upload Successful"
            } else {
                "Upload failed"
            }
            response.close()
        } catch (e: java.io.InterruptedIOException) {
            msg = "Response timeout"
        } catch (e: java.io.IOException) {
            msg = "Upload failed"
        }

        // Show the result on the main thread
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
    return 0
}


@Composable
fun BatteryDataScreen(batteryDataViewModel: BatteryDataViewModel = viewModel()) {
    // Recomposes whenever the view model publishes a new state.
    val batteryDataState by batteryDataViewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The screen must be hosted by MainActivity; any other host fails this cast and throws.
    val act = context as MainActivity
    var updateClicked by remember { mutableStateOf(false) }
    var idToken by remember { mutableStateOf("") }
    val firebaseAuth = FirebaseAuth.getInstance()

    // The listener is rebuilt whenever idToken changes, and only the current one stays registered.
    val authStateListener: (FirebaseAuth) -> Unit = remember(idToken) {
        { firebaseAuth : FirebaseAuth ->
            val firebaseUser= firebaseAuth.currentUser
            // getIdToken(true) forces a token refresh. The result arrives asynchronously, and
            // storing it changes idToken, which rebuilds the listener above.
            if (firebaseUser != null) {
                // User is signed in
                firebaseUser.getIdToken(true).addOnCompleteListener(OnCompleteListener { task ->
                    if (task.isSuccessful) {
                        idToken = task.result?.token ?: ""
                    }
                })
            } else {
                println("Signed out")
                idToken = ""
            }
        }
    }

    // Keyed on the listener, so each rebuilt listener is registered and the previous one is
    // removed in onDispose.
    DisposableEffect(authStateListener) {
        firebaseAuth.addAuthStateListener(authStateListener)
        onDispose { firebaseAuth.removeAuthStateListener(authStateListener) }
    }

    // Formats dates as year-month-day, for example 2021-03-05.
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    // Runs on every recomposition, so the view model always holds the current token, and an empty
    // string while signed out.
    batteryDataViewModel.updateIdToken(idToken)

    Column(modifier= Modifier
        .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally)
    {
        Text("M18 Info")
        OutlinedTextField(
            value = batteryDataState.serial_num.toString(),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            enabled = false,
            readOnly = true,
            label = { Text("Serial Number") }
        )
        OutlinedTextField(
            value = act.getBatteryType(batteryDataState.battery_type).name,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            enabled = false,
            readOnly = true,
            label = { Text("Battery Type") }
        )
        OutlinedTextField(
            value = formatter.format(batteryDataState.mfg_date),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            enabled = false,
            readOnly = true,
            label = { Text("Manufacture Date") }
        )
        // Shows days plus years at 365 days per year; for example, 730 shows "730 (2.0 years)".
        OutlinedTextField(
            value = String.format("%d (%.1f years)",
                batteryDataState.first_charge_days,
                batteryDataState.first_charge_days.toDouble()/365),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            enabled = false,
            readOnly = true,
            label = { Text("Days Since First Charge") }
        )
        // Each field takes a third of the row's width, so three cells fit per row.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = batteryDataState.cell_voltage[0].toString(),
                onValueChange = {},
                modifier = Modifier
                    .weight(1f / 3f)
                    .padding(8.dp),
                enabled = false,
                readOnly = true,
                label = { Text("Cell 1") }
            )
            OutlinedTextField(
                value = batteryDataState.cell_voltage[1].toString(),
                onValueChange = {},
                modifier = Modifier
                    .weight(1f / 3f)
                    .padding(8.dp),
                enabled = false,
                readOnly = true,
                label = { Text("Cell 2") }
            )
            OutlinedTextField(
                value = batteryDataState.cell_voltage[2].toString(),
                onValueChange = {},
                modifier = Modifier
                    .weight(1f / 3f)
                    .padding(8.dp),
                enabled = false,
                readOnly = true,
                label = { Text("Cell 3") }
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = batteryDataState.cell_voltage[3].toString(),
                onValueChange = {},
                modifier = Modifier
                    .weight(1f / 3f)
                    .padding(8.dp),
                enabled = false,
                readOnly = true,
                label = { Text("Cell 4") }
            )
            OutlinedTextField(
                value = batteryDataState.cell_voltage[4].toString(),
                onValueChange = {},
                modifier = Modifier
                    .weight(1f / 3f)
                    .padding(8.dp),
                enabled = false,
                readOnly = true,
                label = { Text("Cell 5") }
            )
            // Imbalance is shown with one decimal place.
            OutlinedTextField(
                value = String.format("%.1f", batteryDataState.imbalance),
                onValueChange = {},
                modifier = Modifier
                    .weight(1f / 3f)
                    .padding(8.dp),
                enabled = false,
                readOnly = true,
                label = { Text("Imbalance") }
            )
        }
        OutlinedTextField(
            value = batteryDataState.num_tool_overheats.toString(),
            onValueChange = {},
            modifier = Modifier.padding(8.dp),
            enabled = false,
            readOnly = true,
            label = { Text("Tool Overheats") }
        )

        OutlinedTextField(
            value = batteryDataState.alt_serial_num,
            onValueChange = {batteryDataViewModel.updateAltSerialNum(it)},
            modifier = Modifier.padding(8.dp),
            enabled = false,
            readOnly = false,
            label = { Text("Alt Serial Number") }
        )


        Row(modifier=
        Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                {

                    // Disables this button and shows the spinner; both network callbacks reset it
                    // to false on the main thread.
                    updateClicked = true
                    Toast.makeText(context, "Connecting...", Toast.LENGTH_LONG).show()
                    // Switch to a new thread since okhttp will block
                    val executor = Executors.newSingleThreadExecutor()
                    val req = getWifiNetwork()
                    val appCtx = context.applicationContext
                    // The system service is obtained from the application context, not from the
                    // activity.
                    val connectivityManager = ContextCompat.getSystemService(appCtx, ConnectivityManager::class.java)
                    val networkCallback = object : ConnectivityManager.NetworkCallback() {
                        // Called on ConnectivityManager's callback thread once the adapter network
                        // connects, so the blocking HTTP read is handed to the executor.
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            executor.execute {
                                // A failed or incomplete reading leaves the screen as it was.
                                val m18Data = try { getM18FromDevice(network) } catch (e: Exception) { null }
                                // Unregistering releases the requested network. It happens only
                                // after the read, so the connection stays up for the whole
                                // request.
                                connectivityManager?.unregisterNetworkCallback(this)
                                // Both view model and Compose state updates are posted to the main
                                // thread.
                                Handler(Looper.getMainLooper()).post {
                                    if (m18Data != null) batteryDataViewModel.updateBatteryData(m18Data)
                                    updateClicked = false
                                }
                            }
                        }

                        // Runs when no matching network appears within the 15 second timeout or
                        // the connection is refused.
                        override fun onUnavailable() {
                            super.onUnavailable()
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(context, "Connection failed", Toast.LENGTH_SHORT).show()
                                updateClicked = false
                            }
                        }
                    }
                    // The third argument is the timeout in milliseconds after which onUnavailable
                    // fires.
                    connectivityManager?.requestNetwork(req, networkCallback, 15000)

                },
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                enabled = !updateClicked

            )
            {
                Text("Read Battery")
            }
            // An empty token means signed out, so only Sign In is shown; otherwise Sign Out and
            // Upload are shown.
            if (idToken == "") {
                Button(
                    onClick = { act.signIn() },
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                    enabled = idToken == ""

                )
                {
                    Text("Sign In")
                }
            } else {
                Button(
                    onClick = { act.signOut() },
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                    enabled = idToken != ""
                )
                {
                    Text("Sign Out")
                }
                // Uploads whatever state is currently displayed.
                Button(
                    onClick = { updateData(batteryDataState, context) },
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                    enabled = idToken != ""

                )
                {
                    Text("Upload")
                }
            }

        }
        // Visible from the click until either network callback clears updateClicked.
        if (updateClicked) {
            CircularProgressIndicator(
                modifier = Modifier.width(64.dp),
                color = MaterialTheme.colorScheme.secondary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }


    }
}

/**
 * The preview renders only an empty Scaffold, not BatteryDataScreen, so it needs no view model or
 * activity.
 */
@Preview(showSystemUi = true)
@Composable
fun SetupScreenPreview() {
    Scaffold() {
    }
}
