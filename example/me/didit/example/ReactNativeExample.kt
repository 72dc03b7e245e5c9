package me.didit.example

import android.app.Activity
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.obvonia.NativeObvoNiaSpec
import com.obvonia.ObvoNiaModule
import com.obvonia.ObvoNiaPackage
import java.lang.reflect.Proxy

/**
 * React Native's part only, as its runtime plays it in an app: it makes the app's React context,
 * shows it the activity on screen, gets the ObvoNia module from its package and calls
 * startVerification as JavaScript would, with a map of configuration overrides and a promise that
 * prints how it is settled (the session's outcome, or the error's code and message).
 */
object ReactNativeExample {
    fun start(activity: Activity, token: String) {
        val context = BridgeReactContext(activity.application)
        context.onHostResume(activity)
        val module = ObvoNiaPackage().getModule(NativeObvoNiaSpec.NAME, context) as ObvoNiaModule
        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            println("Promise ${method.name}: ${args.orEmpty().joinToString()}")
        } as Promise
        module.startVerification(token, JavaOnlyMap.of("showLanguageSelector", false), promise)
    }
}
