/*
 * Shows a sign-in form whose email and password fields mirror SigninViewModel state and send each
 * edit back through its update methods. The buttons cast the hosting context to MainActivity and
 * call signIn, createAccount or signOut on it, so the screen only works inside that activity.
 * While the screen is composed, a FirebaseAuth listener logs whether a user is signed in and
 * forces an ID token refresh for a signed-in user.
 */
package com.example.m18diag.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.m18diag.MainActivity
import com.example.m18diag.viewmodels.SigninViewModel
import com.google.firebase.auth.FirebaseAuth

@Composable
fun SigninScreen(signinViewModel: SigninViewModel = viewModel()) {
    // collectAsState recomposes the screen on each new uiState value, so the fields always show
    // what the view model holds.
    val signinState by signinViewModel.uiState.collectAsState()
    val context = LocalContext.current // Get the current context (the hosting Activity)
    val firebaseAuth = FirebaseAuth.getInstance()
    // Firebase calls this listener once when it is registered and again whenever the user signs in
    // or out, while the screen is shown. A null currentUser is treated as the signed-out state.
    val authStateListener = remember { FirebaseAuth.AuthStateListener { auth ->
        val user = auth.currentUser
        if (user != null) {

            // Passing true forces a fresh token from the server instead of reusing a cached one.
            user.getIdToken(true).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The token itself is a credential and is not printed
                    println("Firebase ID Token retrieved") // debug
                } else {
                    // Handle token retrieval error
                    System.err.println("Error getting ID token: ${task.exception}")
                }
            }

        } else {
            println("Signed out")
        }
    } }
    // The listener is keyed and remembered, so it is added once when the screen enters
    // composition. onDispose removes that same instance, so it does not outlive the screen.
    DisposableEffect(authStateListener) {
        firebaseAuth.addAuthStateListener(authStateListener)
        onDispose { firebaseAuth.removeAuthStateListener(authStateListener) }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Sign In")

        // The field is controlled: typed text appears only after updateEmail changes uiState and
        // the new email flows back in.
        OutlinedTextField(
            value = signinState.email,
            onValueChange = { signinViewModel.updateEmail(it) },
            label = { Text("Email") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        )
        // PasswordVisualTransformation masks only the display; the state still holds the plain
        // password.
        OutlinedTextField(
            value = signinState.password,
            onValueChange = { signinViewModel.updatePassword(it) },
            label = { Text("Password") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            visualTransformation = PasswordVisualTransformation()
        )
        // signIn gets no arguments from this screen.
        Button(
            onClick = { (context as MainActivity).signIn() },
            modifier = Modifier.padding(horizontal = 8.dp)
        ) {
            Text("Sign In")
        }
        // Email and password are read from state at click time, so the latest edits are sent.
        Button(
            onClick = {
                (context as MainActivity).createAccount(
                    signinState.email,
                    signinState.password
                )
            },
            modifier = Modifier.padding(horizontal = 8.dp)
        ) {
            Text("Create Account")
        }
        Button(
            onClick = { (context as MainActivity).signOut() },
            modifier = Modifier.padding(horizontal = 8.dp)
        ) {
            Text("Sign Out")
        }


    }
}

/**
 * The preview renders an empty Scaffold with no content.
 */
@Preview(showBackground = true)
@Composable
fun StatusScreenPreview() {
    Scaffold { paddingValues ->

    }
}
