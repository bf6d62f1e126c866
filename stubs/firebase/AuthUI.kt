/*
 * Stand-in for FirebaseUI Auth (it needs firebase-auth, which is not served here), with only the
 * members the app calls. The sign-in UI is not rebuilt: its Intent goes to the host, and the result
 * the host returns reaches the app through the contract.
 */
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {
    class IdpConfig(val providerId: String) {
        class EmailBuilder {
            fun build() = IdpConfig("password")
        }

        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }
    }

    class SignInIntentBuilder {
        private var providers = listOf<IdpConfig>()

        fun setAvailableProviders(providers: List<IdpConfig>) = apply { this.providers = providers }

        fun build(): Intent = Intent(ACTION_SIGN_IN).putExtra("providers", providers.map { it.providerId }.toTypedArray())
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    fun signOut(context: Context): Task<Void?> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    companion object {
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}

class FirebaseAuthUIActivityResultContract : ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult>() {
    override fun createIntent(context: Context, input: Intent) = input

    override fun parseResult(resultCode: Int, intent: Intent?) = FirebaseAuthUIAuthenticationResult(resultCode)
}
