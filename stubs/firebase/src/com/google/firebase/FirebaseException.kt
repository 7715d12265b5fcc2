// Stand-in for Firebase's FirebaseException (Firebase Auth is not served by any registry).
// Only what the app calls; see stubs/firebase/src/com/google/firebase/auth/PhoneAuthProvider.kt.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
