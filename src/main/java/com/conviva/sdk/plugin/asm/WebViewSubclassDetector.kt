package com.conviva.sdk.plugin.asm

/**
 * Pure logic for deciding whether a class is a WebView subclass, either from a
 * pre-collected list of superclass names or by loading classes through a [ClassLoader].
 */
internal object WebViewSubclassDetector {

    private const val WEBVIEW_INTERNAL = "android/webkit/WebView"
    private const val WEBVIEW_DOTTED = "android.webkit.WebView"

    /**
     * Resolve via a pre-collected ancestor list of dotted class names.
     */
    fun fromSuperClasses(superClassesDotted: Iterable<String>): Boolean {
        // Only an exact dotted name matches, so slash-separated internal names never match here.
        return superClassesDotted.any { it == WEBVIEW_DOTTED }
    }

    /**
     * Resolve via reflection against the given class loader. `android/webkit/WebView` itself
     * is not treated as a subclass. Returns false on any load failure / NoClassDefFoundError.
     */
    fun fromClasspath(classInternalName: String, loader: ClassLoader): Boolean {
        if (classInternalName == WEBVIEW_INTERNAL) return false
        // A load failure on either class, including NoClassDefFoundError, yields false instead of
        // failing the scan.
        return runCatching {
            val target = loader.loadClass(WEBVIEW_DOTTED)
            val candidate = loader.loadClass(classInternalName.replace('/', '.'))
            // The identity check keeps WebView itself out even if it is reached under another
            // name.
            candidate != target && target.isAssignableFrom(candidate)
        }.getOrDefault(false)
    }
}
