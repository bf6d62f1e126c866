/*
 * Shows the Compose main screen, asks for network-change and fine-location permissions, and keeps
 * a table of battery type codes to names. The table is fetched over HTTP on a worker thread each
 * time the activity starts, and getBatteryType reads it. Any code it does not hold yet comes back
 * as an "Unknown" entry. Account handling goes through the FirebaseAuth instance, either by email
 * and password or by the FirebaseUI sign-in screen. Results are only printed or shown as toasts,
 * and uid reads the signed-in state.
 */
package com.example.m18diag

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException

class MainActivity : ComponentActivity() {

    val auth: FirebaseAuth = Firebase.auth
    /**
     * Keyed by the service's battery_type code; the shown code only adds or replaces entries, so
     * codes from earlier fetches stay.
     */
    var batteryLookup: HashMap<Int, BatteryType> = HashMap()

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED; results go to onSignInResult.
     */
    val signInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        FirebaseAuthUIActivityResultContract(),
        ::onSignInResult
    )
    /**
     * Read on every access, so it follows sign-in and sign-out and is null while no user is signed
     * in.
     */
    val uid: String? get() = auth.uid

    fun getBatteryType(btype: Int): BatteryType {
        // With 5 mapped to "X", getBatteryType(5) gives that entry, while 99, or any code before
        // the fetch finishes, gives zero cells and "Unknown".
        return batteryLookup[btype] ?: BatteryType(0,"Unknown")
    }

    fun getBatteryTypes() {
        // No automatic retry after a connection failure, and the whole call, including reading the
        // body, is limited to 10 seconds.
        val client = OkHttpClient
            .Builder()
            .retryOnConnectionFailure(false)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
        // The service base comes from the m18diag.batteryService system property, falling back to
        // the built-in address, and all queries hang off its /query/ path.
        val baseURLPrefix = "${System.getProperty("m18diag.batteryService", "https://battery-service.example")}/query/"
        val URL = "${baseURLPrefix}getBatteryTypes"
        val request = Request.Builder()
            .url(URL)
            .get()
            .build()

        // The blocking execute() must run off the main thread, since Android throws
        // NetworkOnMainThreadException for network calls made on it.
        val executor = Executors.newSingleThreadExecutor()

        executor.execute {
            // A failed call (callTimeout expiry raises InterruptedIOException) or an answer that is
            // not the expected JSON ends the loop; entries added before it stay in the map.
            try {
                val response = client.newCall(request).execute()
                if(response.body != null) {
                    val myResponse = response.body!!.string()
                    // Expects a top-level array, e.g. [{"battery_type":5,"name":"X"}] stores 5 →
                    // BatteryType(0,"X"); any other shape throws JSONException and stops parsing.
                    val batteryTypes = JSONArray(myResponse)
                    // An empty array gives no iterations, and when a code appears twice the later
                    // entry overwrites the earlier one.
                    for(i in 0 .. batteryTypes.length()-1) {
                        val batteryEntry = batteryTypes.getJSONObject(i)
                        val btype = batteryEntry.getInt("battery_type")
                        val name = batteryEntry.getString("name")
                        // The service supplies no cell count, so every fetched entry has numCells
                        // 0.
                        batteryLookup[btype] = BatteryType(0,name)
                    }

                    response.close()
                }
            }
            catch (E: IOException) {
            }
            catch (E: JSONException) {
            }
        }
    }



    /**
     * all() is true for an empty list, so calling this with no permissions reports them as
     * granted.
     */
    private fun hasPermissions(context: Context, vararg permissions: String): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkPermissions() {
        // Request code 1 tags this permission request in the result callback.
        val PERMISSION_ALL = 1
        val PERMISSIONS = arrayOf(
            android.Manifest.permission.CHANGE_NETWORK_STATE
            ,android.Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Both permissions are requested together whenever either one is missing.
        if (!hasPermissions(this, *PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL)
        }
    }

    // Caps the system font scale at 1.1 for this activity
    override fun attachBaseContext(newBase: Context?) {
        // Copies the incoming configuration so only fontScale changes, e.g. 1.3 becomes 1.1 while
        // 1.0 stays as it is.
        val override = Configuration(newBase?.resources?.configuration)
        if (override.fontScale >= 1.1f)
            override.fontScale = 1.1f
        // Applied before super.attachBaseContext and before any resource access, because an
        // override configuration cannot be applied once resources exist.
        applyOverrideConfiguration(override)
        super.attachBaseContext(newBase)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns from the background, so the table is fetched
        // again each time.
        getBatteryTypes()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContent { MainScreen() }

        checkPermissions()

    }

    public fun createAccount(email: String, password: String) {
        // The listener is tied to this activity, so it is dropped if the activity stops before the
        // task finishes.
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    println("createUserWithEmail:success")
                    Toast.makeText(this, "Account Created",Toast.LENGTH_SHORT).show()
                } else {
                    // If account creation fails, display a message to the user.
                    println("createUserWithEmail:failure")
                    Toast.makeText(this, "Account Creation Failed",Toast.LENGTH_SHORT).show()
                }
            }
    }
    public fun signIn(email: String, password: String) {
        // On success, the new user's uid is read from currentUser and printed.
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    println("signInWithEmail:success")
                    Toast.makeText(this, "Signed In",Toast.LENGTH_SHORT).show()
                    val user = auth.currentUser
                    if(user!=null) {
                        val uid = user.uid
                        println(uid)
                    }
                    else {
                        println("user not valid")
                    }
                } else {
                    // If sign in fails, display a message to the user.
                    println("signInWithEmail:failure")
                    Toast.makeText(this, "Sign In Failed",Toast.LENGTH_SHORT).show()
                }
            }
    }

    public fun signOut() {
        // Signing out through FirebaseUI also ends provider sessions such as Google's, not only
        // the Firebase one.
        AuthUI.getInstance()
            .signOut(this)
            .addOnCompleteListener {
                println("signed out")
            }
    }

    private fun onSignInResult(result: FirebaseAuthUIAuthenticationResult) {
        // A cancelled or dismissed sign-in screen also lands in the failure branch.
        if (result.resultCode == RESULT_OK) {
            // Successfully signed in
            println("Signed in")
        } else {
            // Sign in failed
            println("signin failed")
        }
    }

    /**
     * Launches the FirebaseUI screen with the email and Google providers, and the outcome comes
     * back through signInLauncher to onSignInResult.
     */
    public fun signIn() {


            // Choose authentication providers
            val providers = arrayListOf(
                AuthUI.IdpConfig.EmailBuilder().build(),
                AuthUI.IdpConfig.GoogleBuilder().build(),
            )


            // Create and launch sign-in intent
            val signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .build()
            signInLauncher.launch(signInIntent)
    }
}
