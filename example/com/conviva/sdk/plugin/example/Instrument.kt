// The example: does the host build's part for the plugin and no more. It applies the plugin to an
// Android application project (ProjectBuilder and the real AGP, with the stand-ins of stubs/),
// runs the debug variant's instrumentation, or with --transform-api the old ConvivaTransform, over
// the given classes, and prints each class the plugin changed and the variant's build_variant.
//
// Usage: Instrument <out> <input>... [--lib=<jar or aar>]... [<setting>=<value>]... [--transform-api]
// inputs are folders of .class files or jars; settings are those of the conviva { } block.
package com.conviva.sdk.plugin.example

import com.conviva.sdk.plugin.ConvivaExtension
import com.conviva.sdk.plugin.ConvivaTransform
import com.conviva.sdk.plugin.host.HostBuild
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.system.exitProcess

/**
 * Exit codes: 2 when the arguments are wrong, 1 when the run fails, and 0 otherwise. The explicit
 * exit is needed even on success.
 */
fun main(args: Array<String>) {
    val run = try {
        Run(args.toList())
    } catch (e: IllegalArgumentException) {
        System.err.println("error: ${e.message}")
        exitProcess(2)
    }
    try {
        run.execute()
    } catch (e: Exception) {
        System.err.println("error: ${e.message ?: e}")
        exitProcess(1)
    }
    // Gradle leaves a non-daemon thread behind
    exitProcess(0)
}

private class Run(args: List<String>) {
    val out: File
    val inputs = mutableListOf<File>()
    val libraries = mutableListOf<File>()
    val settings = mutableListOf<Pair<String, String>>()
    var transformApi = false

    init {
        // Without arguments this throws, and main turns it into the usage text with exit code 2.
        require(args.isNotEmpty()) { "usage: Instrument <out> <input>... [--lib=<jar or aar>]... [<setting>=<value>]... [--transform-api]" }
        out = File(args[0])
        for (arg in args.drop(1)) {
            when {
                arg == "--transform-api" -> transformApi = true
                arg.startsWith("--lib=") -> libraries += existing(arg.removePrefix("--lib="))
                // This is tested after --transform-api and --lib=, so those two are never reported
                // as unknown. A value such as "-x=y" is refused here rather than read as a
                // setting. A setting is split at its first "=", so "a=b=c" gives the value "b=c".
                arg.startsWith("-") -> throw IllegalArgumentException("unknown option: $arg")
                "=" in arg -> settings += arg.substringBefore("=") to arg.substringAfter("=")
                else -> inputs += existing(arg)
            }
        }
        require(inputs.isNotEmpty()) { "no input given" }
        // The settings are first applied to a throwaway extension, so an unknown name or a bad
        // flag fails as a usage error before any project is built.
        settings.forEach { (name, value) -> apply(ConvivaExtension(), name, value) }
    }

    fun execute() {
        val project = HostBuild.androidApp(Files.createTempDirectory("conviva-example").toFile())
        project.pluginManager.apply("com.conviva.sdk.plugin")
        val conviva = project.extensions.getByType(ConvivaExtension::class.java)
        // The settings are applied again to the project's own extension before evaluation, as a
        // build script would do.
        settings.forEach { (name, value) -> apply(conviva, name, value) }
        val debug = HostBuild.evaluate(project).single { it.name == "debug" }
        val aars = Files.createTempDirectory("aars").toFile()
        // An aar is replaced by its classes.jar, unpacked under aars. The order stays as given,
        // because outputs are matched to inputs by position.
        val all = inputs + libraries.map { if (it.name.endsWith(".aar")) HostBuild.classesJar(it, aars) else it }
        out.mkdirs()
        val outputs = if (transformApi) HostBuild.transform(ConvivaTransform(project), all, out)
        else HostBuild.instrument(project, debug, all, out)
        all.zip(outputs).forEach { (input, output) ->
            val before = classes(input)
            // A class missing from the input gives null, which never equals its bytes, so added
            // classes are printed too.
            classes(output).forEach { (name, bytes) ->
                if (!before[name].contentEquals(bytes)) println("instrumented: $name")
            }
        }
        // This prints "null" when the variant has no build_variant string.
        println("build_variant: " + debug.resValues.get()[debug.makeResValueKey("string", "build_variant")]?.value)
    }

    /**
     * A missing path is found while parsing, so it exits with 2 like other usage errors.
     */
    private fun existing(path: String) = File(path).also { require(it.exists()) { "no such input: $path" } }

    /** Sets one conviva setting as a build script would. */
    private fun apply(conviva: ConvivaExtension, name: String, value: String) {
        // Values are trimmed and blanks are dropped: " a, ,b" gives [a, b], and an empty value
        // gives an empty list.
        val list = { ArrayList(value.split(",").map { it.trim() }.filter { it.isNotEmpty() }) }
        // Only lower-case "true" or "false" is accepted; "TRUE" or "yes" is an error.
        val flag = { value.toBooleanStrictOrNull() ?: throw IllegalArgumentException("$name takes true or false, not $value") }
        when (name) {
            "clickTracking" -> conviva.clickTracking = flag()
            "networkTracking" -> conviva.networkTracking = flag()
            "webViewSync" -> conviva.webViewSync = flag()
            "logVisits" -> conviva.logVisits = flag()
            "logInstrumentation" -> conviva.logInstrumentation = flag()
            "excludePackages" -> conviva.excludePackages = list()
            "includePackages" -> conviva.includePackages = list()
            else -> throw IllegalArgumentException("unknown setting: $name")
        }
    }

    /** The class files of a folder or jar, by path. */
    private fun classes(root: File): Map<String, ByteArray> =
        if (root.isDirectory) root.walk().filter { it.name.endsWith(".class") }
            .associate { it.relativeTo(root).invariantSeparatorsPath to it.readBytes() }
        else ZipFile(root).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") }
                .associate { it.name to zip.getInputStream(it).readBytes() }
        }
}
