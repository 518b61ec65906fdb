package com.conviva.sdk.plugin

import com.android.Version
import com.android.build.gradle.AppExtension
import com.android.ide.common.repository.GradleVersion
import com.conviva.sdk.plugin.asm.AsmConstants
import com.conviva.sdk.plugin.asm.LambdaClassInspectorFactory
import java.lang.reflect.Proxy
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

/**
 * Gradle plugin that registers Conviva bytecode instrumentation on Android projects.
 */
class ConvivaPlugin : Plugin<Project> {
    companion object {
        // Minimum AGP version from which the newer transform API is used.
        val MINIMUM_SUPPORTED_AGP_VERSION_FOR_NEW_TRANSFORM_API = "4.2.0-rc01"

        val AGP_NEW_VARIANT_API_VERSION = "7.0.0" // Modern variant API from AGP 7.0.0+

        val AGP_NEW_INSTRUMENTATION_API_VERSION = "7.2.0" // New API from AGP 7.2.0+

        @JvmStatic
        fun useInstrumentationApi() = try {
            // This is the same comparison as useNewAgpTransformApi and useNewVariantApi, but
            // against 7.2.0. When the AGP Version class or its parse method is missing at runtime,
            // it returns false instead of failing.
            GradleVersion.parseAndroidGradlePluginVersion(Version.ANDROID_GRADLE_PLUGIN_VERSION) >=
                    GradleVersion.parseAndroidGradlePluginVersion(AGP_NEW_INSTRUMENTATION_API_VERSION)
        } catch (e: NoSuchMethodError) {
            false
        } catch (e: NoClassDefFoundError) {
            false
        }

        /**
         * This is a mutable list, so changes made at runtime affect every later isInstrumentable
         * call.
         */
        val DEFAULT_EXCLUDES = mutableListOf(
            "com/conviva/**",
            "com/newrelic/**",
            "com/google/firebase/**",
            "com/google/ads/interactivemedia/**",
            "android/**",
            "kotlin/**",
            "kotlinx/**",
            "io/sentry/**",
            "com/heapanalytics/**",
            "com/datadog/**"
        )

        val EXTENSION_NAME = "conviva"

        fun isInstrumentable(className: String): Boolean =
            isInstrumentable(className, emptyList())

        fun isInstrumentable(className: String, includedPackages: List<String>?): Boolean {
            // 1. EXPLICIT INCLUDES (User-defined)
            includedPackages?.forEach {
                val pkg = it.replace("/", ".").replace("**", "")
                if (className.startsWith(pkg)) return true
            }

            // 2. DEFAULT EXCLUDES (Core & SDKs)
            DEFAULT_EXCLUDES.forEach {
                val pkg = it.replace("/", ".").replace("**", "")
                if (className.startsWith(pkg)) return false
            }

            // 3. MEDIA3 / RELEVANT INSTRUMENTATION
            // Media3 is inside androidx.media3, so we check specific media3 packages before general androidx
            if (className.startsWith("androidx.")) {
                // This check has to come before the androidx noise gate, otherwise media3 classes
                // would be filtered out along with the rest of androidx.
                if (className.startsWith("androidx.media3.")) return true

                // 4. NOISE GATE:
                // Other androidx classes are only instrumented when they own one of the hooks in AsmConstants
                return className == AsmConstants.NAV_CONTROLLER_INIT.owner.className ||
                        className == AsmConstants.FRAGMENT_SETUSERVISIBLEHINT.owner.className ||
                        className == AsmConstants.ANDROIDX_FRAGMENTACTIVITY_ONNEWINTENT.owner.className ||
                        className == AsmConstants.COMPOSE_FOUNDATION_MODIFIER_CLICKABLE.owner.className
            }

            // 5. DEFAULT ALLOW
            // Anything that didn't match an include/exclude and isn't under androidx is instrumented.
            return true
        }
    }

    override fun apply(project: Project) {
        project.logger.log(LogLevel.INFO, "ConvivaPlugin applied")
        // Safe version detection
        val agpVersion = try {
            // If reading the AGP version throws, the result is "0.0.0", which isLegacyAgp then
            // treats as below 8.0.0, so the legacy path is taken.
            Version.ANDROID_GRADLE_PLUGIN_VERSION
        } catch (t: Throwable) {
            "0.0.0"
        }
        project.logger.lifecycle("Detected AGP version: $agpVersion")
        // add build_variant as an R.string resource (always enabled)
        addBuildVariantStringResource(project)

        // Any failure to parse or compare the version also returns true, so unknown versions
        // always go to applyLegacyAgp.
        val agpIsPre800 = isLegacyAgp(agpVersion)

        if (agpIsPre800) {
            // AGP < 8.0
            applyLegacyAgp(project)
        } else {
            // AGP >= 8.0
            applyModernAgp(project)
        }
    }


    /**
     * Add the `build_variant` string resource to each built variant, via the modern
     * AndroidComponents API using reflection when available, otherwise via the legacy
     * AppExtension applicationVariants API.
     */
    private fun addBuildVariantStringResource(project: Project) {
        // If the new AndroidComponents API is available (and we were able to register
        // the variant callbacks successfully), there's no need to add the legacy
        // applicationVariants support. However if the new API isn't available, fall
        // back to the legacy API so we always attempt to inject build_variant.
        if (addBuildVariantResourceViaAndroidComponentsApi(project)) return

        // This is the fallback used only when the androidComponents path did not register. A
        // project without AppExtension, such as one that is not an application module, is skipped
        // silently.
        try {
            val appExt = project.extensions.findByType(AppExtension::class.java)
            if (appExt == null) {
                return
            }
            appExt.applicationVariants.all { variant ->
                val buildVariantValue = variant.name
                variant.resValue("string", "build_variant", buildVariantValue)
                project.logger.debug("ConvivaPlugin: injected R.string.build_variant='$buildVariantValue' (legacy) for variant ${variant.name}")
            }
        } catch (nc: NoClassDefFoundError) {
            project.logger.info("ConvivaPlugin: legacy applicationVariants API not available", nc)
        } catch (e: Exception) {
            project.logger.info("ConvivaPlugin: could not inject build_variant via legacy applicationVariants", e)
        }
    }

    /**
     * Try to inject resValues onto variants using the modern AndroidComponents API via reflection.
     * Returns true if registration succeeded (we successfully invoked onVariants). Returns false
     * when the modern API could not be found or registration failed (so caller can fall back to
     * legacy injection).
     */
    private fun addBuildVariantResourceViaAndroidComponentsApi(project: Project): Boolean {
        val androidComponents = try {
            project.extensions.findByName("androidComponents")
        } catch (t: Throwable) {
            null
        } ?: return false

        // load common classes by name to avoid compile-time references
        val actionIface = Class.forName("org.gradle.api.Action")
        // A dynamic proxy implements Gradle's Action, so this file never refers to AGP variant
        // types at compile time. Only "execute" does any work, and every other method on the proxy
        // returns null.
        val actionProxy = Proxy.newProxyInstance(
            actionIface.classLoader,
            arrayOf(actionIface)
        ) { _, method, args ->
            when (method.name) {
                "execute" -> {
                    // args is null when the proxied method takes no parameters, so it is checked
                    // before args[0] is read.
                    if (args != null && args.isNotEmpty()) {
                        val variant = args[0]
                        putBuildVariantResValueOnVariant(project, variant)
                    }
                    null
                }

                else -> null
            }
        }

        // Strategy:
        // 1) prefer androidComponents.onVariants(selector().all(), action)
        // 2) fallback to androidComponents.onVariants(action) if needed
        try {
            // find a two-parameter onVariants(selector, action), not the Function1 overload
            val onVariantsMethod = androidComponents.javaClass.methods.firstOrNull { m ->
                m.name == "onVariants" && m.parameterTypes.size == 2 && m.parameterTypes[1] == actionIface
            }

            // The two-argument onVariants(selector, action) is preferred when present. A null
            // selector() or selector.all() throws here and lands in the generic Exception catch,
            // which returns false rather than trying the one-argument overload.
            if (onVariantsMethod != null) {
                val selector = invokeNoArg(androidComponents, "selector")
                    ?: throw IllegalStateException("selector() returned null")
                val selectorAll = invokeNoArg(selector, "all")
                    ?: throw IllegalStateException("selector.all() returned null")
                onVariantsMethod.invoke(androidComponents, selectorAll, actionProxy)
                project.logger.debug("ConvivaPlugin: injected build_variant via androidComponents.onVariants(selector.all(), action)")
                return true
            }

            // fallback to onVariants(action)
            val onVariantsActionMethod = androidComponents.javaClass.methods.firstOrNull { m ->
                m.name == "onVariants" && m.parameterTypes.size == 1
            }
            if (onVariantsActionMethod != null) {
                onVariantsActionMethod.invoke(androidComponents, actionProxy)
                project.logger.debug("ConvivaPlugin: injected build_variant via androidComponents.onVariants(action)")
                return true
            }

            project.logger.info("ConvivaPlugin: no onVariants(selector, action) or onVariants(action) found on androidComponents")
            return false
        } catch (nf: NoClassDefFoundError) {
            project.logger.info("ConvivaPlugin: androidComponents API not available on classpath", nf)
            return false
        } catch (nsm: NoSuchMethodError) {
            project.logger.info("ConvivaPlugin: onVariants method not found on androidComponents", nsm)
            return false
        } catch (e: Exception) {
            project.logger.info("ConvivaPlugin: could not inject build_variant via androidComponents", e)
            return false
        }
    }

    /**
     * Called by the Action proxy to add the resValue onto a given variant object (typed as Any).
     * Uses reflection to create ResValue and call
     * variant.resValues.put(variant.makeResValueKey(type, name), value).
     */
    private fun putBuildVariantResValueOnVariant(project: Project, variant: Any) {
        try {
            // variant.getName()
            val name = invokeNoArgString(variant, "getName") ?: return
            // variant.getResValues()
            val resValues = invokeNoArg(variant, "getResValues") ?: return

            // ResValue class (newer API). If not present this throws and is logged below.
            val resValueCls = Class.forName("com.android.build.api.variant.ResValue")
            // The ResValue is built with the (value, comment) constructor, using the variant name
            // as its value, so for a variant named "freeDebug" it yields build_variant = "freeDebug".
            val ctor = resValueCls.getConstructor(String::class.java, String::class.java)
            val resValue = ctor.newInstance(name, null)
            val key = variant.javaClass.getMethod("makeResValueKey", String::class.java, String::class.java)
                .invoke(variant, "string", "build_variant")

            // find put(key, value) on the resValues MapProperty, not its put(key, provider)
            val putMethod = resValues.javaClass.methods.firstOrNull { m ->
                m.name == "put" && m.parameterTypes.size == 2 &&
                        m.parameterTypes[1] == Any::class.java
            }
            // If no put method matches, nothing is injected and nothing is logged.
            if (putMethod != null) {
                putMethod.invoke(resValues, key, resValue)
                project.logger.debug("ConvivaPlugin: injected R.string.build_variant='$name' (modern) for variant ${name}")
            }
        } catch (nsme: NoSuchMethodException) {
            project.logger.info("ConvivaPlugin: resValues API method not found on variant", nsme)
        } catch (cnfe: ClassNotFoundException) {
            project.logger.info("ConvivaPlugin: ResValue class not found on classpath", cnfe)
        } catch (e: Exception) {
            project.logger.info("ConvivaPlugin: failed injecting build_variant on variant via reflection", e)
        }
    }

    /** small reflection helpers */
    private fun invokeNoArg(target: Any, methodName: String): Any? {
        return try {
            // Only public methods are searched, and the first no-argument overload with that name
            // is used. Any reflection failure, including an exception thrown by the target, is
            // reported as null, so callers cannot tell a missing method apart from a null result.
            val m = target.javaClass.methods.firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }
            m?.invoke(target)
        } catch (t: Throwable) {
            null
        }
    }

    private fun invokeNoArgString(target: Any, methodName: String): String? {
        return try {
            invokeNoArg(target, methodName) as? String
        } catch (t: Throwable) {
            null
        }
    }

    private fun isLegacyAgp(agpVersion: String): Boolean {
        return try {
            GradleVersion.parseAndroidGradlePluginVersion(agpVersion) < GradleVersion.parseAndroidGradlePluginVersion("8.0.0")
        } catch (t: Throwable) {
            // If we cannot determine the AGP version (older AGP or missing API), treat as legacy.
            true
        }
    }

    private fun applyLegacyAgp(project: Project) {
        try {
            // getByType throws when AppExtension is absent. The catch-all below logs that as an
            // error and applies no instrumentation, so the build itself does not fail.
            val appExt = project.extensions.getByType(AppExtension::class.java)
            registerExtension(appExt)
            // There are three tiers here. Versions from 4.2.0-rc01 use the newer transform API;
            // within that, 7.0.0 and above use the new variant API, which in turn uses the
            // instrumentation API only from 7.2.0. Anything older registers ConvivaTransform
            // instead.
            if (useNewAgpTransformApi()) {
                project.logger.debug("useNewAgpTransformApi")
                if (useNewVariantApi()) {
                    project.logger.debug("useNewVariantApi")
                    LambdaClassInspectorFactory.registerForProject(
                        project,
                        useInstrumentationApi()
                    )
                } else {
                    project.logger.debug("useOldVariantApi")
                    LambdaClassInspectorFactory.registerForProjectWithDeprecatedVariantApi(project)
                }
            } else {
                project.logger.debug("useOldAgpTransformApi")
                // Old AGP transformAPI
                val transform = ConvivaTransform(project)
                appExt.registerTransform(transform, arrayOf<Any>())
            }

        } catch (t: Throwable) {
            project.logger.error("ConvivaPlugin: Failed to apply legacy AGP logic", t)
        }
    }

    private fun applyModernAgp(project: Project) {
        // The modern API is exposed through the androidComponents extension.
        val hasAndroidComponents = project.extensions.findByName("androidComponents") != null

        if (hasAndroidComponents) {
            project.logger.lifecycle("ConvivaPlugin: Using modern AGP Instrumentation API")
            LambdaClassInspectorFactory.registerForProject(
                project,
                useInstrumentationApi()
            )
        } else {
            // The modern path has no fallback. Without androidComponents, nothing gets
            // instrumented, but the build build_variant resource may still have been added earlier
            // in apply.
            project.logger.error("ConvivaPlugin: AndroidComponentsExtension not found. AGP 8.0.0+ required.")
        }
    }

    private fun registerExtension(appExt: AppExtension) {
        // The extension is attached to every build type and flavour, including ones added later
        // through all {}. Only the legacy path registers it.
        appExt.buildTypes.all {
            it.extensions.add(EXTENSION_NAME, ConvivaExtension::class.java)
        }
        appExt.productFlavors.all {
            it.extensions.add(EXTENSION_NAME, ConvivaExtension::class.java)
        }
    }

    private fun useNewAgpTransformApi() = try {
        GradleVersion.parseAndroidGradlePluginVersion(Version.ANDROID_GRADLE_PLUGIN_VERSION) >=
                GradleVersion.parseAndroidGradlePluginVersion(MINIMUM_SUPPORTED_AGP_VERSION_FOR_NEW_TRANSFORM_API)
    } catch (e: NoSuchMethodError) {
        false
    } catch (e: NoClassDefFoundError) {
        false
    }

    private fun useNewVariantApi() = try {
        GradleVersion.parseAndroidGradlePluginVersion(Version.ANDROID_GRADLE_PLUGIN_VERSION) >=
                GradleVersion.parseAndroidGradlePluginVersion(AGP_NEW_VARIANT_API_VERSION)
    } catch (e: NoSuchMethodError) {
        false
    } catch (e: NoClassDefFoundError) {
        false
    }
}
