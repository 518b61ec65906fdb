// Stand-in for an Android SDK installation: one platform whose android.jar is the real one from
// Maven Central (com.google.android:android, found on the classpath), platform-tools, and the
// build-tools revision AGP asks for, whose tools are empty files that only have to exist.
package com.conviva.sdk.plugin.host

import com.android.SdkConstants
import java.io.File

object AndroidSdk {
    const val API = 33

    private val BUILD_TOOLS = listOf(
        "aapt", "aapt2", "aidl", "zipalign", "dexdump", "split-select", "llvm-rs-cc", "bcc_compat", "lld",
        "arm-linux-androideabi-ld", "aarch64-linux-android-ld", "i686-linux-android-ld",
        "x86_64-linux-android-ld", "mipsel-linux-android-ld", "core-lambda-stubs.jar", "lib/d8.jar",
        "lib/dx.jar", "renderscript/include/.keep", "renderscript/clang-include/.keep", "renderscript/lib/.keep"
    )

    /** The real android.jar that the SDK's platform holds. */
    val androidJar: File = File(android.view.View::class.java.protectionDomain.codeSource.location.toURI())

    /** Lays the SDK out under [dir] for the build-tools revision [buildTools]. */
    fun create(dir: File, buildTools: String): File {
        val platform = File(dir, "platforms/android-$API").apply { mkdirs() }
        androidJar.copyTo(File(platform, SdkConstants.FN_FRAMEWORK_LIBRARY), overwrite = true)
        File(platform, "package.xml").writeText(
            packageXml("platforms;android-$API", "platformDetailsType", "<api-level>$API</api-level><layoutlib api=\"15\"/>", "1")
        )
        File(platform, "build.prop").writeText("ro.build.version.sdk=$API\nro.build.version.release=13\n")
        val platformTools = File(dir, "platform-tools").apply { mkdirs() }
        File(platformTools, "package.xml").writeText(packageXml("platform-tools", "genericDetailsType", "", "34.0.0"))
        val tools = File(dir, "build-tools/$buildTools").apply { mkdirs() }
        File(tools, "package.xml").writeText(packageXml("build-tools;$buildTools", "genericDetailsType", "", buildTools))
        File(tools, "source.properties").writeText("Pkg.Revision=$buildTools\nPkg.Path=build-tools;$buildTools\n")
        // Each tool is an empty file, unlike a real SDK, where these are working programs and
        // libraries.
        BUILD_TOOLS.forEach { File(tools, it).apply { parentFile.mkdirs(); createNewFile() } }
        return dir
    }

    private fun packageXml(path: String, detailsType: String, details: String, revision: String): String {
        val (major, minor, micro) = (revision.split(".") + listOf("0", "0")).take(3)
        return """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01"
    xmlns:ns3="http://schemas.android.com/repository/android/generic/01"
    xmlns:ns5="http://schemas.android.com/sdk/android/repo/repository2/01"
    xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
<localPackage path="$path" obsolete="false">
<type-details xsi:type="${if (detailsType == "genericDetailsType") "ns3" else "ns5"}:$detailsType">$details</type-details>
<revision><major>$major</major><minor>$minor</minor><micro>$micro</micro></revision>
<display-name>$path</display-name>
</localPackage>
</ns2:repository>
"""
    }
}
