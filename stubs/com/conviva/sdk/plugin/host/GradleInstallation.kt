// Stand-in for a Gradle installation. The gradle-api jar holds Gradle's runtime but is no
// installation, so Gradle cannot find the classpath manifest of its own modules when a project is
// evaluated. This writes one small jar per module holding only that manifest
// (gradle-<module>-classpath.properties) and appends the jars to java.class.path.
package com.conviva.sdk.plugin.host

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.util.GradleVersion

object GradleInstallation {
    private val MODULES = listOf(
        "base-annotations", "base-services", "core-api", "core", "dependency-management",
        "base-services-groovy", "stdlib-java-extensions", "logging", "problems-api"
    )

    private val installed by lazy {
        val version = GradleVersion.current().version
        val dir = Files.createTempDirectory("gradle-modules").toFile()
        val jars = MODULES.map { module ->
            File(dir, "gradle-$module-$version.jar").also { jar ->
                ZipOutputStream(jar.outputStream()).use {
                    it.putNextEntry(ZipEntry("gradle-$module-classpath.properties"))
                    // Both lists stay empty, unlike a real Gradle distribution, whose manifests
                    // name each module's dependencies.
                    it.write("projects=\nruntime=\n".toByteArray())
                    it.closeEntry()
                }
            }
        }
        System.setProperty(
            "java.class.path",
            (listOf(System.getProperty("java.class.path")) + jars.map { it.path }).joinToString(File.pathSeparator)
        )
    }

    /** Call before the first ProjectBuilder.build() of this JVM. */
    fun install() = installed
}
