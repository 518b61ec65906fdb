// Stand-in for the host build that applies this plugin: an Android application project made by
// Gradle's ProjectBuilder with the real AGP applied, and the part of AGP's ASM task that runs the
// class visitor factories registered on a variant over compiled classes (AGP's own
// AsmInstrumentationManager and ClassesHierarchyResolver), and the part of AGP's transform task
// that builds a TransformInvocation from AGP's own pipeline classes. No Gradle task runs.
package com.conviva.sdk.plugin.host

import com.android.build.api.component.impl.ComponentImpl
import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.transform.Format
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.internal.component.features.InstrumentationCreationConfig
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.builder.core.ToolsRevisionUtils
import java.io.File
import java.util.zip.ZipFile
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
     * task does, writing each to [out].
     */
    fun instrument(project: Project, variant: Variant, inputs: List<File>, out: File): List<File> {
        val config = asmConfig(project, variant)
        // Only the inputs and android.jar feed the class hierarchy, unlike AGP's task, which also
        // adds the variant's runtime dependencies.
        val resolver = ClassesHierarchyResolver.Builder(ClassesDataCache())
            .addProjectSources(inputs)
            .addDependenciesSources(AndroidSdk.androidJar)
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

    /**
     * Runs [transform] over [inputs] (class folders or jars) into [out] as AGP's transform task
     * does. With [changed] the run is incremental: the statuses of changed files and jars, every
     * other jar unchanged. Returns each input's output location.
     */
    fun transform(transform: Transform, inputs: List<File>, out: File, changed: Map<File, Status>? = null): List<File> {
        val types = transform.inputTypes
        val scopes = transform.scopes
        val folder = IntermediateFolderUtils(out, types, scopes, changed != null)
        val (dirs, jars) = inputs.partition { it.isDirectory }
        val input = pipeline(
            "ImmutableTransformInput",
            jars.map { pipeline("ImmutableJarInput", it.name, it, changed?.get(it) ?: Status.NOTCHANGED, types, scopes) },
            dirs.map { dir ->
                pipeline("ImmutableDirectoryInput", dir.name, dir, types, scopes, changed.orEmpty().filterKeys { it.startsWith(dir) })
            },
            null
        ) as TransformInput
        // The context is null, unlike AGP's transform task, which passes itself as the
        // invocation's context.
        transform.transform(
            TransformInvocationBuilder(null)
                .addInputs(listOf(input))
                .addOutputProvider(pipeline("TransformOutputProviderImpl", folder) as TransformOutputProvider)
                .setIncrementalMode(changed != null)
                .build()
        )
        folder.save()
        return inputs.map { folder.getContentLocation(it.name, types, scopes, if (it in dirs) Format.DIRECTORY else Format.JAR) }
    }

    /** The classes of [aar], its classes.jar, as AGP extracts it, written into [dir]. */
    fun classesJar(aar: File, dir: File): File = File(dir, "${aar.nameWithoutExtension}.jar").also { jar ->
        ZipFile(aar).use { zip -> jar.writeBytes(zip.getInputStream(zip.getEntry("classes.jar")).readBytes()) }
    }

    /** AGP's package-private pipeline classes, made as its transform task makes them. */
    private fun pipeline(name: String, vararg args: Any?): Any =
        Class.forName("com.android.build.gradle.internal.pipeline.$name").declaredConstructors
            .single { it.parameterCount == args.size }
            .apply { isAccessible = true }
            .newInstance(*args)
}
