/*
 * getModule builds a new ObvoNiaModule only for the spec's name and returns null for any other
 * name. The info provider publishes that same name and class, so the runtime can look the module
 * up before creating it.
 */
package com.obvonia

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Registers [ObvoNiaModule] with React Native under [NativeObvoNiaSpec.NAME], as a TurboModule. */
class ObvoNiaPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == NativeObvoNiaSpec.NAME) ObvoNiaModule(reactContext) else null

    override fun getReactModuleInfoProvider() = object : ReactModuleInfoProvider {
        override fun getReactModuleInfos() = mapOf(
            NativeObvoNiaSpec.NAME to ReactModuleInfo(
                NativeObvoNiaSpec.NAME, ObvoNiaModule::class.java.name,
                false, false, false, true,
            ),
        )
    }
}
