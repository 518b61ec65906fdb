package com.conviva.sdk.plugin

import com.android.build.api.transform.TransformInvocation
import java.io.File

/**
 * One ConvivaTransform run: AGP's invocation, the boot classpath, the path patterns of classes
 * that are copied unchanged, and the conviva settings.
 */
class TransformConfig(
    val transformInvocation: TransformInvocation,
    val bootClasspath: List<File>,
    val excludes: List<Regex>,
    val convivaExtension: ConvivaExtension
)
