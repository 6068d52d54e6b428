/* Stand-in for React Native's headless task configuration (see ../ReactNative.kt). */
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
    val taskKey: String,
    val data: WritableMap,
    val timeout: Long,
    val isAllowedInForeground: Boolean,
)
