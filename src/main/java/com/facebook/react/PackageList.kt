package com.facebook.react

import com.oney.WebRTCModule.WebRTCModulePackage

/**
 * React Native's autolinking list: the packages of the native libraries the app links.
 */
class PackageList(@Suppress("UNUSED_PARAMETER") reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(WebRTCModulePackage())
}
