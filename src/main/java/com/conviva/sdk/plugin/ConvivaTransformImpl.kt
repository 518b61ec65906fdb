/*
 * Copies every directory and jar input of one Transform API invocation to the location the output
 * provider gives it. Class files go through ClassInstrumenter unless an exclude pattern matches
 * their path. The instrumenter is built once per object from the boot classpath plus every input
 * file. doIt wraps all inputs in use, so the instrumenter is closed once the last one is handled.
 * A full run clears the output first and treats each file as added; an incremental run acts only
 * on the statuses AGP reports.
 */
package com.conviva.sdk.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.conviva.sdk.plugin.asm.ClassInstrumenter
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Runs the old Transform API job: every directory and jar input goes to its location in the
 * output provider, class files that match no exclude pattern through ClassInstrumenter.
 */
class ConvivaTransformImpl(private val config: TransformConfig) {

    private val invocation = config.transformInvocation
    private val outputProvider = invocation.outputProvider

    // The classes being instrumented resolve against the boot classpath and every input.
    private val instrumenter = ClassInstrumenter(
        InstrumentationConfig(
            parts = config.bootClasspath + invocation.inputs.flatMap { input ->
                input.directoryInputs.map { it.file } + input.jarInputs.map { it.file }
            },
            ext = config.convivaExtension
        )
    )

    fun doIt() {
        // A full run starts from an empty output; an incremental one only touches what changed.
        if (!invocation.isIncremental) outputProvider.deleteAll()
        instrumenter.use {
            invocation.inputs.forEach { input ->
                input.directoryInputs.forEach { transformDirectory(it) }
                input.jarInputs.forEach { transformJar(it) }
            }
        }
    }

    private fun transformDirectory(input: DirectoryInput) {
        val outDir = outputProvider.getContentLocation(input.name, input.contentTypes, input.scopes, Format.DIRECTORY)
        // Incremental runs take AGP's map of changed files with their statuses. A full run walks
        // the whole folder and marks every file ADDED, so both cases go through the same loop
        // below.
        val files = if (invocation.isIncremental) input.changedFiles
        else input.file.walk().filter { it.isFile }.associateWith { Status.ADDED }
        files.forEach { (file, status) ->
            val path = file.relativeTo(input.file).invariantSeparatorsPath
            val out = File(outDir, path)
            when (status) {
                Status.REMOVED -> out.delete()
                Status.ADDED, Status.CHANGED -> {
                    out.parentFile.mkdirs()
                    out.writeBytes(process(path, file.readBytes()))
                }
                else -> {}
            }
        }
    }

    private fun transformJar(input: JarInput) {
        val out = outputProvider.getContentLocation(input.name, input.contentTypes, input.scopes, Format.JAR)
        // A jar has one status as a whole. An unchanged jar keeps its earlier output and a removed
        // one loses it; any other status, or a full run, rewrites the entire jar.
        if (invocation.isIncremental) {
            when (input.status) {
                Status.NOTCHANGED -> return
                Status.REMOVED -> { out.delete(); return }
                else -> {}
            }
        }
        out.parentFile.mkdirs()
        ZipFile(input.file).use { jar ->
            ZipOutputStream(out.outputStream()).use { zos ->
                jar.entries().asSequence().filter { !it.isDirectory }.forEach { entry ->
                    zos.putNextEntry(ZipEntry(entry.name))
                    // Every non-directory entry, class or resource, is copied through process.
                    // Only the entry name is carried over into the new entry, and directory
                    // entries are not written at all.
                    zos.write(process(entry.name, jar.getInputStream(entry).readBytes()))
                    zos.closeEntry()
                }
            }
        }
    }

    /**
     * Only .class paths that match no exclude regex are instrumented. Resources and excluded
     * classes come back as the very array that was read.
     */
    private fun process(path: String, bytes: ByteArray): ByteArray =
        if (path.endsWith(".class") && config.excludes.none { it.matches(path) }) instrumenter.instrument(bytes)
        else bytes
}
