/*
 * Keeps the sign-in form's email and password in a SigninState held by a StateFlow. Each setter
 * atomically replaces one field and leaves the other as it was, while screens observe uiState
 * read-only.
 */
package com.example.m18diag.viewmodels

import androidx.lifecycle.ViewModel
import com.example.m18diag.states.SigninState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SigninViewModel: ViewModel() {
    private val _uiState = MutableStateFlow(SigninState())
    val uiState: StateFlow<SigninState> = _uiState.asStateFlow()

    fun updateEmail(t: String) {
        _uiState.update { currentState ->
            currentState.copy(email = t)
        }
    }

    fun updatePassword(t: String) {
        _uiState.update { currentState ->
            currentState.copy(password = t)
        }
    }
}
