package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.R
import com.example.data.SessionManager
import com.example.data.remote.NetworkModule
import com.example.navigation.Screen
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.json.JSONObject

private val LBlue = Color(0xFF0B57D0)

// Sign-in by mobile OTP (Firebase phone auth), then the backend session; on success Home replaces Login.
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    val activity = remember(context) { findPaymentActivity(context) }
    val scope = rememberCoroutineScope()

    var mobile by remember { mutableStateOf("") }
    var otp by remember { mutableStateOf("") }
    var verificationId by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // Exchanges the Firebase ID token for the backend's session token and stores the session.
    fun backendLogin(idToken: String) {
        scope.launch {
            try {
                val r = NetworkModule.apiService.firebaseLogin(mapOf("idToken" to idToken))
                val data = r.body()?.data
                if (r.isSuccessful && data != null) {
                    SessionManager(context).saveSession(data.token, data.user.id, data.user.name, mobile)
                    NetworkModule.authToken = data.token
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                } else {
                    error = (try { JSONObject(r.errorBody()?.string() ?: "").optString("message") } catch (_: Exception) { "" })
                        .ifBlank { "Login failed. Please try again." }
                }
            } catch (_: Exception) {
                error = "Network error. Please try again"
            }
            busy = false
        }
    }

    fun signIn(credential: PhoneAuthCredential) {
        val sourceActivity = activity ?: return
        busy = true
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(sourceActivity) { task ->
                val firebaseUser = if (task.isSuccessful) task.result?.user else null
                if (firebaseUser == null) {
                    busy = false
                    otp = ""
                    error = "Wrong OTP. Please try again."
                    return@addOnCompleteListener
                }
                firebaseUser.getIdToken(false).addOnCompleteListener(sourceActivity) { tokenTask ->
                    val token = if (tokenTask.isSuccessful) tokenTask.result?.token else null
                    if (token.isNullOrBlank()) {
                        busy = false
                        error = "Verification failed. Please try again."
                    } else {
                        backendLogin(token)
                    }
                }
            }
    }

    fun sendOtp() {
        if (activity == null) {
            error = "Unable to start verification. Please reopen the app."
            return
        }
        if (mobile.length != 10) {
            error = "Enter a valid 10-digit mobile number"
            return
        }
        busy = true
        error = ""
        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) = signIn(credential)
            override fun onVerificationFailed(exception: FirebaseException) {
                busy = false
                error = exception.localizedMessage ?: "Could not send OTP. Please try again."
            }
            override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                verificationId = id
                otp = ""
                codeSent = true
                busy = false
            }
            override fun onCodeAutoRetrievalTimeOut(id: String) { verificationId = id }
        }
        PhoneAuthProvider.verifyPhoneNumber(
            PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber("+91$mobile")
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(callbacks)
                .build()
        )
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Column(
            Modifier.fillMaxWidth()
                .background(LBlue, RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
                .padding(top = 40.dp, bottom = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.digitoll_logo),
                contentDescription = null,
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(14.dp))
            )
            Spacer(Modifier.height(8.dp))
            Text("DigiToll", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text("Login with your mobile number", fontSize = 14.sp, color = Color(0xFFDCE8FF))
        }

        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            OutlinedTextField(
                value = mobile,
                onValueChange = { mobile = it.filter { c -> c.isDigit() }.take(10); error = "" },
                label = { Text("Mobile Number") },
                prefix = { Text("+91 ") },
                enabled = !codeSent && !busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            if (!codeSent) {
                Button(onClick = { sendOtp() }, enabled = !busy, modifier = Modifier.fillMaxWidth().height(50.dp)) {
                    Text(if (busy) "Sending..." else "Send OTP")
                }
            } else {
                OutlinedTextField(
                    value = otp,
                    onValueChange = { otp = it.filter { c -> c.isDigit() }.take(6); error = "" },
                    label = { Text("Enter OTP") },
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { signIn(PhoneAuthProvider.getCredential(verificationId, otp)) },
                    enabled = !busy && otp.length == 6,
                    modifier = Modifier.fillMaxWidth().height(50.dp)
                ) {
                    Text(if (busy) "Please wait..." else "Verify OTP")
                }
                TextButton(onClick = { codeSent = false; otp = ""; error = "" }, enabled = !busy) {
                    Text("Change number", color = LBlue)
                }
            }
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(error, fontSize = 13.sp, color = Color(0xFFDC2626))
            }
        }
    }
}
