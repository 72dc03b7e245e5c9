package me.didit.example

import android.app.Activity
import android.os.Bundle
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationResult

/**
 * The integrating app's part: it initializes the SDK, starts a verification for the session token
 * it was given (its own backend made the session) and launches the SDK's UI; the result arrives in
 * the callback.
 */
class ExampleHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DiditSdk.initialize(this)
        DiditSdk.startVerification(checkNotNull(intent.getStringExtra(EXTRA_TOKEN))) { result ->
            lastResult = result
            println("Result: $result")
        }
        DiditSdk.launchVerificationUI(this)
    }

    companion object {
        const val EXTRA_TOKEN = "token"
        var lastResult: VerificationResult? = null
    }
}
