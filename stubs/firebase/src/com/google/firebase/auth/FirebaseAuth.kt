// Stand-in for Firebase Auth's FirebaseAuth, FirebaseUser, AuthResult and GetTokenResult, for
// development and tests: the code that PhoneAuthProvider logs signs the number in on this device,
// and the user's ID token is a plain unsigned token that the backend stand-in reads.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import org.json.JSONObject

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = PhoneAuthProvider.check(credential)
            ?: return Tasks.forException(FirebaseException("The verification code from the SMS is invalid."))
        val user = FirebaseUser(phone, System.currentTimeMillis() / 1000)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)

class FirebaseUser(val phoneNumber: String, private val authTime: Long) {
    val uid: String = "phone-" + phoneNumber.filter(Char::isDigit)

    /** "fbstub." + base64url of {"phone_number", "auth_time" (epoch seconds), "uid"}; unsigned. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val claims = JSONObject().put("phone_number", phoneNumber).put("auth_time", authTime).put("uid", uid)
        val body = Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return Tasks.forResult(GetTokenResult("fbstub.$body"))
    }
}
