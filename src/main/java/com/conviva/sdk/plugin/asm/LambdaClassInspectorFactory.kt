/*
 * Hooks the plugin's bytecode inspector into every variant that the all() selector picks, and
 * builds that inspector for each class at build time. Two registration entry points exist: a
 * reflective one for the older variant API and a typed one that calls onVariants directly. Both
 * feed registerForVariant, which merges package filters into the shared DEFAULT_EXCLUDES list and
 * copies extension settings into InspectorParams. isInstrumentable filters classes by included
 * packages, and for classes that pass, createClassVisitor rebuilds a ConvivaExtension from those
 * params and places LambdaClassInspector in front of WebViewSubclassInitVisitor, which then passes
 * events to the next visitor.
 */
package com.conviva.sdk.plugin.asm

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.conviva.sdk.plugin.ConvivaExtension
import com.conviva.sdk.plugin.ConvivaPlugin
import com.conviva.sdk.plugin.InstrumentationConfig
import java.lang.reflect.InvocationTargetException
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor

/**
 * Abstract because the instrumentation framework creates instances and supplies parameters and
 * instrumentationContext itself.
 */
abstract class LambdaClassInspectorFactory : AsmClassVisitorFactory<InspectorParams> {
    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        val parameters = this.parameters.get()
        // Settings come from the InspectorParams, so the visitor sees the values copied in
        // registerForVariant rather than the live Gradle extension.
        val ext = ConvivaExtension.fromParams(parameters)
        // Superclass detection runs only when webViewSync is on; otherwise the init visitor always
        // gets false.
        val isWebViewSubclass =
            ext.webViewSync &&
                WebViewSubclassDetector.fromSuperClasses(classContext.currentClassData.superClasses)
        return LambdaClassInspector(
            apiLevel = instrumentationContext.apiVersion.get(),
            currentClassName = classContext.currentClassData.className.replace(".", "/"),
            nextClassVisitor = WebViewSubclassInitVisitor(
                isWebViewSubclass = isWebViewSubclass,
                cv = nextClassVisitor
            ),
            config = InstrumentationConfig(
                parts = emptyList(),
                ext = ext
            )
        )
    }

    /**
     * Checked before createClassVisitor, so a class rejected here never reaches the visitor chain.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        return ConvivaPlugin.isInstrumentable(
            className = classData.className,
            includedPackages = this.parameters.get().includePackages
        )
    }

    companion object {
        private val REMOVED_ANDROID_COMPONENTS_EXTENSION_CLASS =
            "com.android.build.api.extension.AndroidComponentsExtension"
        private val REMOVED_VARIANT_SELECTOR_CLASS = "com.android.build.api.extension.VariantSelector"

        // The AGP 4.2 variant API is no longer on the compile classpath, so it is reached via reflection.
        @Throws(ClassNotFoundException::class)
        fun registerForProjectWithDeprecatedVariantApi(project: Project) {
            val errorPrefix = "conviva-plugin failed to register for project with AGP version 4.2.*: "
            try {
                // Gradle's create fails if the name is already registered, so only one of the two
                // registration functions may run per project.
                val ext = project.extensions.create(ConvivaPlugin.EXTENSION_NAME, ConvivaExtension::class.java)
                val androidComponentsExtensionClass: Class<*> =
                    LambdaClassInspectorFactory::class.java.classLoader
                        .loadClass(REMOVED_ANDROID_COMPONENTS_EXTENSION_CLASS)
                val variantSelectorClass: Class<*> =
                    LambdaClassInspectorFactory::class.java.classLoader
                        .loadClass(REMOVED_VARIANT_SELECTOR_CLASS)
                val androidComponents: Any = project.extensions.getByType(androidComponentsExtensionClass)
                // selector().all() picks every variant; it is called reflectively because the
                // class is loaded by name.
                val selector: Any = androidComponentsExtensionClass.getMethod("selector").invoke(androidComponents)
                // The Kotlin lambda is a Function1, so it matches the onVariants parameter type;
                // it passes false so registerForVariant uses the variant-level transform call.
                androidComponentsExtensionClass
                    .getMethod(
                        "onVariants",
                        variantSelectorClass,
                        Function1::class.java
                    )
                    .invoke(
                        androidComponents,
                        selector.javaClass.getMethod("all").invoke(selector),
                        { variant: ApplicationVariant ->
                            registerForVariant(variant, false, ext)
                        })
            } catch (nsme: NoSuchMethodException) {
                // Each reflective failure is rethrown as a GradleException with the same prefix,
                // which stops the build with a readable message.
                throw GradleException(errorPrefix + nsme.message)
            } catch (iae: IllegalAccessException) {
                throw GradleException(errorPrefix + iae.message)
            } catch (ite: InvocationTargetException) {
                throw GradleException(errorPrefix + ite.message)
            } catch (cnfe: ClassNotFoundException) {
                throw GradleException(errorPrefix + cnfe.message)
            }
        }

        fun registerForProject(project: Project, useInstrumentationApi: Boolean) {
            val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
            val ext = project.extensions.create(ConvivaPlugin.EXTENSION_NAME, ConvivaExtension::class.java)
            Logging.getLogger(AsmConstants.LOGGER_NAME)
                .debug("registerForProject  useInstrumentationApi " + ext + "   and  size = " + androidComponents)
            // The callback runs once for each selected variant during configuration, not at the
            // time of this call.
            androidComponents.onVariants(androidComponents.selector().all()) {
                Logging.getLogger(AsmConstants.LOGGER_NAME).debug("onVariants  inside")
                registerForVariant(it as ApplicationVariant, useInstrumentationApi, ext)
            }
        }

        fun registerForVariant(
            appVariant: ApplicationVariant,
            useInstrumentationApi: Boolean,
            ext: ConvivaExtension
        ) {
            Logging.getLogger(AsmConstants.LOGGER_NAME).debug("registerForVariant  inside each " + ext)

            // Package patterns "a.b.*" become exclude globs "a.b**"
            ext.includePackages?.map {
                // Removal matches exact strings, so an include lifts a default exclude only if
                // that exclude is written in the same converted form; a null list leaves the
                // defaults untouched.
                it.replace(".*", "**")
            }?.let { ConvivaPlugin.DEFAULT_EXCLUDES.removeAll(it) }
            // Excludes are appended after the includes are removed, so a package that is both
            // included and excluded ends up excluded.
            ext.excludePackages?.map {
                it.replace(".*", "**")
            }?.let { ConvivaPlugin.DEFAULT_EXCLUDES.addAll(it) }
            if (useInstrumentationApi) {
                Logging.getLogger(AsmConstants.LOGGER_NAME).debug("registerForVariant  useInstrumentationApi " + ext)
                // Only this branch adds DEFAULT_EXCLUDES to the variant's instrumentation
                // excludes; the else branch transforms without them.
                appVariant.instrumentation.excludes.addAll(ConvivaPlugin.DEFAULT_EXCLUDES)
                appVariant.instrumentation.transformClassesWith(
                    LambdaClassInspectorFactory::class.java,
                    InstrumentationScope.ALL
                ) {
                    // A fresh timestamp makes the parameters differ on every build, so cached
                    // instrumentation output is not reused.
                    it.invalidate = System.currentTimeMillis()
                    it.logVisits = ext.logVisits
                    it.logInstrumentation = ext.logInstrumentation
                    it.networkTracking = ext.networkTracking
                    it.clickTracking = ext.clickTracking
                    it.webViewSync = ext.webViewSync
                    it.excludePackages = ext.excludePackages
                    it.includePackages = ext.includePackages
                }
                // Inserted code changes stack map frames, so frames are recomputed, but only for
                // classes that were instrumented.
                appVariant.instrumentation
                    .setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES)
            } else {
                Logging.getLogger(AsmConstants.LOGGER_NAME).debug("registerForVariant  variantAPI " + ext)
                appVariant.transformClassesWith(
                    LambdaClassInspectorFactory::class.java,
                    InstrumentationScope.ALL
                ) {
                    // This block must stay in step with the one above and with the fields of
                    // InspectorParams.
                    it.invalidate = System.currentTimeMillis()
                    it.logVisits = ext.logVisits
                    it.logInstrumentation = ext.logInstrumentation
                    it.networkTracking = ext.networkTracking
                    it.clickTracking = ext.clickTracking
                    it.webViewSync = ext.webViewSync
                    it.excludePackages = ext.excludePackages
                    it.includePackages = ext.includePackages
                }
                appVariant.setAsmFramesComputationMode(
                    FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES
                )
            }
        }
    }
}
