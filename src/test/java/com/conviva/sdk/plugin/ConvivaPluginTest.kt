/*
 * Checks what applying the plugin by id does to an Android app project. Its settings must reach
 * each variant's instrumentation, each variant must get a build_variant string resource, and a
 * project without AGP must get nothing. Each test builds its project in the JUnit temp folder,
 * applies the plugin, and evaluates the project through HostBuild to obtain the variants.
 */
package com.conviva.sdk.plugin

import com.android.Version
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.gradle.AppExtension
import com.conviva.sdk.plugin.asm.LambdaClassInspectorFactory
import com.conviva.sdk.plugin.host.GradleInstallation
import com.conviva.sdk.plugin.host.HostBuild
import java.io.File
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.plugins.ExtensionAware
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ConvivaPluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `applied by id, the conviva block reaches the factory registered on every variant`() {
        val project = HostBuild.androidApp(dir)
        project.pluginManager.apply("com.conviva.sdk.plugin")
        val conviva = project.extensions.getByType(ConvivaExtension::class.java)
        conviva.clickTracking = false
        conviva.excludePackages = arrayListOf("com.example.skip.*")

        val variants = HostBuild.evaluate(project)

        assertEquals(setOf("debug", "release"), variants.map { it.name }.toSet())
        for (variant in variants) {
            val config = HostBuild.asmConfig(project, variant)
            // single() fails the test if the plugin registered no visitor factory on a variant, or
            // more than one.
            val factory = config.registeredProjectClassesVisitors.single() as LambdaClassInspectorFactory
            val params = factory.parameters.get()
            assertFalse(params.clickTracking)
            // These two switches are not set in the block above, so their default value must be
            // true.
            assertTrue(params.networkTracking && params.webViewSync)
            assertEquals(listOf("com.example.skip.*"), params.excludePackages)
            val excludes = variant.instrumentation.excludes.get()
            assertTrue("com.example.skip**" in excludes && "com/conviva/**" in excludes, excludes.toString())
            // Frames are expected to be recomputed only for classes the plugin changed.
            assertEquals(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES, config.asmFramesComputationMode)
        }
        // only the AGP 7 path puts the extension on build types and flavours
        if (Version.ANDROID_GRADLE_PLUGIN_VERSION.startsWith("7.")) {
            val android = project.extensions.getByType(AppExtension::class.java)
            assertNotNull((android.buildTypes.getByName("release") as ExtensionAware).extensions.findByName("conviva"))
        }
    }

    @Test
    fun `every variant gets build_variant holding its name`() {
        val project = HostBuild.androidApp(dir)
        project.pluginManager.apply("com.conviva.sdk.plugin")
        for (variant in HostBuild.evaluate(project)) {
            // A missing resource gives null here, and the pair check below then fails against the
            // variant name.
            val value = variant.resValues.get()[variant.makeResValueKey("string", "build_variant")]
            // put by androidComponents; the legacy fallback's value would carry a comment
            assertEquals(variant.name to null, value?.value to value?.comment)
        }
    }

    @Test
    fun `without AGP the plugin registers nothing and the build goes on`() {
        // This project is built with ProjectBuilder directly rather than HostBuild.androidApp, so
        // no Android plugin is on it.
        GradleInstallation.install()
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.conviva.sdk.plugin")
        // A missing conviva extension shows the plugin backed off, and evaluating afterwards must
        // not throw.
        assertNull(project.extensions.findByName("conviva"))
        (project as ProjectInternal).evaluate()
    }
}
