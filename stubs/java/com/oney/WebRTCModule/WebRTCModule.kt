/*
 * Stand-in for react-native-webrtc's native module: it holds the app's local media tracks by id.
 * The camera cannot be had here, so tracks enter through addLocalTrack, as getUserMedia would add them.
 */
package com.oney.WebRTCModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.uimanager.ViewManager
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.MediaStreamTrack

class WebRTCModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val localTracks = ConcurrentHashMap<String, MediaStreamTrack>()

    override fun getName(): String = "WebRTCModule"

    fun addLocalTrack(trackId: String, track: MediaStreamTrack) {
        localTracks[trackId] = track
    }

    @Suppress("unused")
    private fun getLocalTrack(trackId: String): MediaStreamTrack? = localTracks[trackId]
}

class WebRTCModulePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(WebRTCModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
