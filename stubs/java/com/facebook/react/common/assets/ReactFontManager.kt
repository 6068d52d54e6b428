/* Stand-in for React Native's ReactFontManager (see ../../ReactNative.kt): custom fonts by family name. */
package com.facebook.react.common.assets

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.ConcurrentHashMap

/**
 * Only stores fonts; React Native's class also resolves families to typefaces.
 */
class ReactFontManager private constructor() {
    internal val customTypefaces = ConcurrentHashMap<String, Typeface>()

    fun addCustomFont(context: Context, fontFamily: String, fontId: Int) {
        customTypefaces[fontFamily] = ResourcesCompat.getFont(context, fontId) ?: return
    }

    companion object {
        private val instance = ReactFontManager()

        @JvmStatic
        fun getInstance(): ReactFontManager = instance
    }
}
