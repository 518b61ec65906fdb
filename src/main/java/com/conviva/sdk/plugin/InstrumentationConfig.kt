package com.conviva.sdk.plugin

import java.io.File
import java.net.URL

/**
 * What one instrumentation run works with: the classpath parts that resolve the classes being
 * instrumented, and the conviva settings that switch each kind of hook on or off.
 */
class InstrumentationConfig(val parts: List<File>, ext: ConvivaExtension) {
    val pluginConfig: ConvivaExtension = ext
    /**
     * These are the same parts as URLs, in the same order.
     */
    val runtimeClasspath: List<URL> = parts.map { it.toURI().toURL() }
}
