// Stand-in for the host build that applies this plugin: an Android application project made by
// Gradle's ProjectBuilder with the real AGP applied, and the part of AGP's ASM task that runs the
// class visitor factories registered on a variant over compiled classes (AGP's own
// AsmInstrumentationManager and ClassesHierarchyResolver). No Gradle task runs.
package com.conviva.sdk.plugin.host

import com.android.build.api.component.impl.ComponentImpl
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.component.features.InstrumentationCreationConfig
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.builder.core.ToolsRevisionUtils
import java.io.File
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.Opcodes

object HostBuild {

    /** An Android application project in [dir], with com.android.application applied. */
    fun androidApp(dir: File): Project {
        GradleInstallation.install()
        val sdk = AndroidSdk.create(File(dir, "sdk"), ToolsRevisionUtils.DEFAULT_BUILD_TOOLS_REVISION.toString())
        File(dir, "local.properties").writeText("sdk.dir=${sdk.absolutePath.replace("\\", "/")}\n")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.android.application")
        val android = project.extensions.getByName("android") as ApplicationExtension
        android.namespace = "com.example.app"
        android.compileSdk = AndroidSdk.API
        android.defaultConfig.minSdk = 21
        return project
    }

    /** Evaluates [project] as a build would and returns its variants. */
    fun evaluate(project: Project): List<Variant> {
        val variants = mutableListOf<Variant>()
        val androidComponents = project.extensions.getByType(AndroidComponentsExtension::class.java)
        androidComponents.onVariants(androidComponents.selector().all()) { variants += it }
        (project as ProjectInternal).evaluate()
        return variants
    }

    /** The variant's ASM settings, with its visitor factories made as AGP's task makes them. */
    fun asmConfig(project: Project, variant: Variant): InstrumentationCreationConfig =
        (variant as ComponentImpl<*>).instrumentationCreationConfig!!.also {
            it.configureAndLockAsmClassesVisitors(project.objects)
        }

    /**
     * Runs the factories registered on [variant] over [inputs] (class folders or jars) as AGP's ASM
     * task does, writing each to [out]; [libraries] only resolve the class hierarchy.
     */
    fun instrument(project: Project, variant: Variant, inputs: List<File>, libraries: List<File>, out: File): List<File> {
        val config = asmConfig(project, variant)
        val resolver = ClassesHierarchyResolver.Builder(ClassesDataCache())
            .addProjectSources(inputs)
            .addDependenciesSources(libraries + AndroidSdk.androidJar)
            .build()
        AsmInstrumentationManager(
            config.registeredProjectClassesVisitors, Opcodes.ASM9, resolver,
            config.asmFramesComputationMode, config.instrumentation.excludes.get(), emptyList()
        ).use { manager ->
            return inputs.map { input ->
                File(out, input.name).also {
                    if (input.isDirectory) manager.instrumentClassesFromDirectoryToDirectory(input, it)
                    else manager.instrumentClassesFromJarToJar(input, it)
                }
            }
        }
    }
}
