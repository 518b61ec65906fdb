/*
 * Registers an Android Gradle build transform over compiled classes from the project, its
 * subprojects and external libraries. On each run it builds a list of regex package exclusions. It
 * then passes that list, the invocation, the boot classpath and the config to
 * ConvivaTransformImpl, which does the work. The exclusions start from built-in patterns, drop any
 * that includePackages names exactly, and then add excludePackages.
 */
package com.conviva.sdk.plugin

import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.AppExtension
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class ConvivaTransform(private val project: Project) : Transform() {

    //排除这是第三方jar包
    private val DEFAULT_EXCLUDES: MutableList<String> =
        mutableListOf(
            "com/conviva/.*",
            "com/newrelic/.*",
            "com/google/firebase/.*",
            "com/google/ads/interactivemedia/.*",
            "android/.*",
            "kotlin/.*",
            "kotlinx/.*",
            "^androidx/(?!navigation|media3|fragment|compose(?:/|$)).*\$",
            "io/sentry/.*",
            "com/heapanalytics/.*",
            "com/datadog/.*"
        )

    private val logger: Logger = Logging.getLogger(ConvivaTransform::class.java)

    private val typeClasses: Set<QualifiedContent.DefaultContentType> =
        setOf(QualifiedContent.DefaultContentType.CLASSES)

    private val scopes: Set<QualifiedContent.Scope> = setOf(
        QualifiedContent.Scope.PROJECT,
        QualifiedContent.Scope.SUB_PROJECTS,
        QualifiedContent.Scope.EXTERNAL_LIBRARIES
    )

    override fun getName(): String {
        return ConvivaTransform::class.java.simpleName
    }

    override fun getInputTypes(): Set<QualifiedContent.ContentType> {
        return typeClasses
    }

    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        return scopes.toMutableSet()
    }

    override fun isIncremental(): Boolean {
        return true
    }

    override fun transform(transformInvocation: TransformInvocation) {
        val start = System.currentTimeMillis()

        // If no ConvivaExtension is registered, a default instance is used.
        val convivaExtension = project.extensions.findByType(ConvivaExtension::class.java) ?: ConvivaExtension()
        logger.debug("Conviva config = $convivaExtension")

        // The cast throws if the project's android extension is missing or is not an AppExtension.
        val android = project.extensions.findByName("android") as AppExtension

        convivaExtension.includePackages?.let { DEFAULT_EXCLUDES.removeAll(it) }

        convivaExtension.excludePackages?.let { DEFAULT_EXCLUDES.addAll(it) }

        val bootClasspath = android.bootClasspath
        // The patterns are compiled only after the include and exclude edits, so those edits take
        // effect.
        val excludes = DEFAULT_EXCLUDES.map { Regex(it) }
        val config = TransformConfig(transformInvocation, bootClasspath, excludes, convivaExtension)

        val transform = ConvivaTransformImpl(config)
        transform.doIt()
        val end = System.currentTimeMillis()
        logger.debug("Transform took ${end - start}ms")
    }

}
