// A stand-in for expo-modules-core's AppContext (no registry here serves expo-modules-core): only the
// member the app attest module uses, the Android context of the app that hosts the modules.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
