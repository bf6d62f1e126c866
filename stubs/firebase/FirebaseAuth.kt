/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth is not served here), with only the
 * members the app calls. Accounts live in memory; creating, signing in and signing out are real and
 * call every auth state listener on the main thread, as the service does.
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val uid: String, val password: String)

    private val accounts = HashMap<String, Account>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set
    val uid: String? get() = currentUser?.uid

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val error = when {
            !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> "The email address is badly formatted."
            password.length < 6 -> "The password must be 6 characters long or more."
            email in accounts -> "The email address is already in use by another account."
            else -> null
        }
        if (error != null) return Tasks.forException(Exception(error))
        accounts[email] = Account(UUID.randomUUID().toString(), password)
        return signIn(email)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        if (accounts[email]?.password == password) signIn(email)
        else Tasks.forException(Exception("The email or password is wrong."))

    /** The listener is called once now and again at each sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        notify(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signOut() {
        currentUser = null
        listeners.forEach(::notify)
    }

    private fun signIn(email: String): Task<AuthResult> {
        val uid = accounts.getValue(email).uid
        // The ID token is made at sign-in and stays the same while the user stays signed in.
        currentUser = FirebaseUser(uid, "$uid.${UUID.randomUUID()}")
        listeners.forEach(::notify)
        return Tasks.forResult(AuthResult())
    }

    private fun notify(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser(val uid: String, private val idToken: String) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class GetTokenResult(val token: String?)

class AuthResult
