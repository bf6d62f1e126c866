/* Stand-in for FirebaseUI Auth's sign-in result: the result code and the data the sign-in UI returned. */
package com.firebase.ui.auth.data.model

import android.content.Intent

class FirebaseAuthUIAuthenticationResult(val resultCode: Int, val idpResponse: Intent?)
