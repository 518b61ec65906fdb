/*
 * Rewrites the bytecode of one class and returns the new bytes. The class is read with its
 * existing frames skipped, then passed through InstrumentationVisitor and then
 * WebViewSubclassInitVisitor into a ClassWriter, which recomputes stack sizes and frames. To do
 * that, the writer resolves other types through a URLClassLoader built over the runtime classpath.
 * That loader stays open across calls until close() is called, so an instance should be closed
 * after its last instrument call.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig
import java.io.Closeable
import java.net.URLClassLoader
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter

class ClassInstrumenter(private val config: InstrumentationConfig) : Closeable {

    /**
     * Built once per instance and shared by every instrument call, the WebView check and the
     * writer's type lookups.
     */
    private val cl = URLClassLoader(config.runtimeClasspath.toTypedArray())

    // Releases the classpath jars that the loader opened.
    override fun close() = cl.close()

    fun instrument(input: ByteArray): ByteArray {
        val cr = ClassReader(input)
        val cw = object : ClassWriter(ClassWriter.COMPUTE_MAXS or ClassWriter.COMPUTE_FRAMES) {

            // Resolve other classes through the runtime classpath loader.
            override fun getClassLoader(): ClassLoader = cl

            // Finds the nearest common superclass as an internal name, falling back to
            // java/lang/Object when either type can't be loaded or either is an interface. For
            // example, java/lang/Integer and java/lang/Long are not assignable either way, so
            // Integer's supers are walked until java/lang/Number accepts Long.
            override fun getCommonSuperClass(type1: String, type2: String): String {
                val c = try {
                    // Passing false loads the class without running its static initializers.
                    Class.forName(type1.replace('/', '.'), false, cl)
                } catch (e: Throwable) {
                    return "java/lang/Object"
                }
                val d = try {
                    Class.forName(type2.replace('/', '.'), false, cl)
                } catch (e: Throwable) {
                    return "java/lang/Object"
                }
                return when {
                    c.isAssignableFrom(d) -> {
                        type1
                    }
                    d.isAssignableFrom(c) -> {
                        type2
                    }
                    c.isInterface || d.isInterface -> {
                        "java/lang/Object"
                    }
                    else -> {
                        var cur = c
                        do {
                            cur = cur.superclass
                        } while (!cur.isAssignableFrom(d))
                        cur.name.replace('.', '/')
                    }
                }
            }
        }


        // The WebView subclass lookup runs only when webViewSync is enabled.
        val isWebViewSubclass =
            if (config.pluginConfig.webViewSync) WebViewSubclassDetector.fromClasspath(cr.className, cl) else false

        val downstream: ClassVisitor = WebViewSubclassInitVisitor(isWebViewSubclass, cw)

        val cv = InstrumentationVisitor(downstream, config)

        // Old frames would no longer match the code after calls are inserted, so they are skipped
        // and rebuilt by the writer.
        cr.accept(cv, ClassReader.SKIP_FRAMES)

        return cw.toByteArray()
    }
}
