package me.didit.sdk

import me.didit.sdk.core.network.ApiConfig
import me.didit.stub.CONNECT_ID_PARTICIPANTS
import me.didit.stub.StubBackend

/**
 * The one stub backend of a test run: the SDK binds its client to the base URL once, at its first
 * initialize, so every test class talks to this server.
 */
object TestBackend {
    val stub: StubBackend by lazy {
        StubBackend.start().also {
            ApiConfig.debugBaseUrlOverride = it.baseUrl
            ApiConfig.connectIdParticipantsOverride = it.baseUrl + CONNECT_ID_PARTICIPANTS
        }
    }
}
