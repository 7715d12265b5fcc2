// Stand-in for Firebase Auth's phone verification (PhoneAuthProvider, PhoneAuthOptions,
// PhoneAuthCredential), for development and tests. No SMS is sent: each verification gets a
// random 6-digit code that is written to the Android log (tag FirebaseAuthStandIn), where the
// user of the stand-in reads it.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        /**
         * The timeout is ignored in this stub, so onCodeAutoRetrievalTimeOut is never called,
         * unlike Firebase, which calls it when the timeout passes.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phoneNumber, callbacks ?: throw IllegalArgumentException("callbacks are required"))
    }

    companion object {
        /**
         * The auth argument is ignored in this stub, while Firebase ties the options to that
         * FirebaseAuth instance.
         */
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

object PhoneAuthProvider {
    const val LOG_TAG = "FirebaseAuthStandIn"
    private val random = SecureRandom()
    /** verification id -> (phone number, code) */
    private val pending = HashMap<String, Pair<String, String>>()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(exception: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    class ForceResendingToken internal constructor()

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val main = Handler(Looper.getMainLooper())
        if (!Regex("""\+\d{10,15}""").matches(options.phoneNumber)) {
            // A badly formed number gives a plain FirebaseException here, while Firebase reports a
            // FirebaseAuthInvalidCredentialsException.
            main.post { options.callbacks.onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect.")) }
            return
        }
        val id = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1_000_000))
        synchronized(pending) { pending[id] = options.phoneNumber to code }
        Log.i(LOG_TAG, "Verification code for ${options.phoneNumber}: $code")
        main.post { options.callbacks.onCodeSent(id, ForceResendingToken()) }
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)

    /** The phone number that the credential verifies, or null when its code is wrong. */
    internal fun check(credential: PhoneAuthCredential): String? = synchronized(pending) {
        val (phone, code) = pending[credential.verificationId] ?: return null
        if (code != credential.smsCode) return null
        pending.remove(credential.verificationId)
        phone
    }
}
