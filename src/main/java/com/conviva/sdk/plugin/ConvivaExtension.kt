/*
 * Holds plugin settings as mutable, serializable flags plus two optional package lists, and can
 * build an instance by copying each value from an InspectorParams object.
 */
package com.conviva.sdk.plugin

import com.conviva.sdk.plugin.asm.InspectorParams
import java.io.Serializable
import java.util.ArrayList

open class ConvivaExtension : Serializable {
    var logVisits: Boolean = false
    var logInstrumentation: Boolean = false
    var networkTracking: Boolean = true
    var clickTracking: Boolean = true
    var webViewSync: Boolean = true
    /**
     * Both package lists default to null rather than an empty list.
     */
    var excludePackages: ArrayList<String>? = null
    var includePackages: ArrayList<String>? = null

    companion object {
        /**
         * Starts from a default instance and then overwrites all seven fields, so none of the
         * defaults above survive in the result.
         */
        fun fromParams(params: InspectorParams): ConvivaExtension {
            val convivaExtension = ConvivaExtension()
            convivaExtension.logVisits = params.logVisits
            convivaExtension.logInstrumentation = params.logInstrumentation
            convivaExtension.networkTracking = params.networkTracking
            convivaExtension.clickTracking = params.clickTracking
            convivaExtension.webViewSync = params.webViewSync
            convivaExtension.excludePackages = params.excludePackages
            convivaExtension.includePackages = params.includePackages
            return convivaExtension
        }
    }
}
