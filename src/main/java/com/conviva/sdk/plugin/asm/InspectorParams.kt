/*
 * Holds the instrumentation switches and package filters that Gradle passes to the class visitor
 * factory. Each property is an @Input, so changing any of them changes the inputs and makes Gradle
 * redo instrumentation.
 */
package com.conviva.sdk.plugin.asm

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional

abstract class InspectorParams : InstrumentationParameters {
    @get:Input
    var logVisits: Boolean = true
    @get:Input
    var logInstrumentation: Boolean = true
    @get:Input
    var networkTracking: Boolean = true
    @get:Input
    var clickTracking: Boolean = true
    @get:Input
    var webViewSync: Boolean = true
    @field:Optional
    @get:Input
    var excludePackages: ArrayList<String>? = null
    @field:Optional
    @get:Input
    var includePackages: ArrayList<String>? = null
    /**
     * A new value here changes the inputs even when no other setting changes.
     */
    @get:Input
    var invalidate: Long = 0L
}
