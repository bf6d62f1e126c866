/*
 * Holds the email and password typed into the sign-in form, both starting empty.
 */
package com.example.m18diag.states

data class SigninState(
    var email: String = "",
    var password: String = ""
    )
