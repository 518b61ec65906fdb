/*
 * Runs ConvivaTransform through HostBuild.transform over the compiled sample classes and a small
 * jar, the way AGP invokes a Transform API job. The results are read back with Bytecode. The first
 * test covers a full run. The second feeds the same transform changed and removed statuses to
 * drive the incremental path. The third turns click tracking off. The lazy fields are built at
 * most once per test instance, so each test that uses them gets fresh inputs in its own temp
 * folder.
 */
package com.conviva.sdk.plugin

import com.android.build.api.transform.Status
import com.conviva.sdk.plugin.Bytecode.TRACKER
import com.conviva.sdk.plugin.Bytecode.code
import com.conviva.sdk.plugin.Bytecode.hooks
import com.conviva.sdk.plugin.Bytecode.method
import com.conviva.sdk.plugin.Bytecode.read
import com.conviva.sdk.plugin.host.HostBuild
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The old Transform API path: ConvivaTransform over a class folder and a jar, as AGP invokes it. */
class ConvivaTransformTest {
    @TempDir
    lateinit var dir: File

    private val out by lazy { File(dir, "out") }
    private val classes by lazy { Bytecode.sampleClasses(dir) }

    /** A jar holding the sample Network class and a resource. */
    private val jar by lazy {
        // The jar is written once, on first use, from the compiled Network class.
        File(dir, "lib.jar").also {
            ZipOutputStream(it.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("sample/Network.class"))
                zip.write(File(classes, "sample/Network.class").readBytes())
                // A non-class entry checks that resources pass through the jar copy untouched.
                zip.putNextEntry(ZipEntry("res/data.txt"))
                zip.write("data".toByteArray())
            }
        }
    }

    private fun transform(conviva: ConvivaExtension.() -> Unit = {}): ConvivaTransform {
        val project = HostBuild.androidApp(File(dir, "project"))
        project.pluginManager.apply("com.conviva.sdk.plugin")
        // The project is evaluated before the settings below are changed.
        HostBuild.evaluate(project)
        // set after evaluation, so the plugin's shared DEFAULT_EXCLUDES keep no sample package for later tests
        project.extensions.getByType(ConvivaExtension::class.java).apply { excludePackages = arrayListOf("sample/Web.*") }.conviva()
        // The transform is built from the project, so it sees the settings as they stand at this
        // point.
        return ConvivaTransform(project)
    }

    @Test
    fun `directory and jar inputs are instrumented into the output, excluded classes copied`() {
        // A file left in out before a full run must be gone afterwards, because a non-incremental
        // run deletes all earlier output.
        File(out, "stale.txt").apply { parentFile.mkdirs() }.writeText("left from an earlier run")
        // HostBuild.transform returns one output per input, in input order: the class folder
        // first, then the jar.
        val (classesOut, jarOut) = HostBuild.transform(transform(), listOf(classes, jar), out)

        assertFalse(File(out, "stale.txt").exists())
        val onClick = code(method(read(classesOut, "sample/ClickActivity"), "onClick"))
        // ALOAD 1 followed by the onClick hook means the view parameter reaches the tracker before
        // the method's own code runs.
        assertEquals(listOf("ALOAD 1", "${TRACKER}ViewInstrumentation.onClick"), onClick.take(2))
        // Web and its nested Custom both match the sample/Web.* pattern set in transform(), so
        // their bytes must be copied unchanged.
        for (excluded in listOf("sample/Web", "sample/Web\$Custom")) {
            assertArrayEquals(Bytecode.bytes(classes, excluded), Bytecode.bytes(classesOut, excluded))
        }
        val fetch = hooks(method(read(jarOut, "sample/Network"), "fetch"))
        assertEquals("${TRACKER}UrlConnectionInstrumentation.openStream", fetch.first())
        ZipFile(jarOut).use { assertEquals("data", it.getInputStream(it.getEntry("res/data.txt")).reader().readText()) }
    }

    @Test
    fun `incremental run deletes removed outputs, instruments changed files again and leaves unchanged jars`() {
        val transform = transform()
        val (classesOut, jarOut) = HostBuild.transform(transform, listOf(classes, jar), out)
        // KotlinClicks is deleted from the input and reported REMOVED. ClickActivity's output is
        // deleted, so finding it again afterwards proves the CHANGED status made it be written
        // anew.
        val removed = File(classes, "sample/KotlinClicks.class").apply { delete() }
        val changed = File(classes, "sample/ClickActivity.class")
        File(classesOut, "sample/ClickActivity.class").delete()
        // The jar is missing from the status map given below, so its output must still hold this
        // text afterwards.
        jarOut.writeText("unchanged")

        HostBuild.transform(transform, listOf(classes, jar), out, mapOf(removed to Status.REMOVED, changed to Status.CHANGED))

        assertFalse(File(classesOut, "sample/KotlinClicks.class").exists())
        // Network was neither removed nor changed, so its earlier output must stay in place.
        assertTrue(File(classesOut, "sample/Network.class").exists())
        val onClick = hooks(method(read(classesOut, "sample/ClickActivity"), "onClick"))
        // Exactly one hook shows the changed class was instrumented from its input, not from an
        // already instrumented copy.
        assertEquals(listOf("${TRACKER}ViewInstrumentation.onClick"), onClick)
        assertEquals("unchanged", jarOut.readText())

        // A REMOVED status on the jar deletes that jar's whole output file.
        HostBuild.transform(transform, listOf(classes, jar), out, mapOf(jar to Status.REMOVED))
        assertFalse(jarOut.exists())
    }

    @Test
    fun `a switch set to false leaves its part untouched`() {
        // With clickTracking off, ClickActivity gets no hooks while Network still does, so the
        // switch affects only its own part.
        val (classesOut, jarOut) = HostBuild.transform(transform { clickTracking = false }, listOf(classes, jar), out)
        read(classesOut, "sample/ClickActivity").methods.forEach { assertEquals(emptyList<String>(), hooks(it)) }
        assertTrue(hooks(method(read(jarOut, "sample/Network"), "fetch")).isNotEmpty())
    }
}
