package com.conviva.sdk.plugin

import com.conviva.sdk.plugin.host.HostBuild
import java.io.File
import java.util.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.InsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode
import org.objectweb.asm.tree.analysis.Analyzer
import org.objectweb.asm.tree.analysis.BasicVerifier
import org.objectweb.asm.util.Printer

/** Test helpers: the app classes compiled from src/test/java/sample, AndroidX classes, and reading bytecode. */
object Bytecode {
    const val TRACKER = "com/conviva/instrumentation/tracker/"

    /** A fresh folder holding only the compiled sample app classes. */
    fun sampleClasses(dir: File): File {
        // This is the folder the compiled test classes were loaded from. Only its sample subfolder
        // is used.
        val compiled = File(File(sample.Web::class.java.protectionDomain.codeSource.location.toURI()), "sample")
        // The classes are copied, so a test can delete or change them without touching the build's
        // own output.
        return File(dir, "app").also { compiled.copyRecursively(File(it, "sample")) }
    }

    /** The classes.jar of the aar named [artifact], which the build copies to target/aars. */
    fun aarClasses(artifact: String, dir: File): File = HostBuild.classesJar(File("target/aars/$artifact.aar"), dir)

    /**
     * The internal name uses "/", as in "sample/Web$Custom".
     */
    fun bytes(root: File, internalName: String): ByteArray =
        if (root.isDirectory) File(root, "$internalName.class").readBytes()
        else ZipFile(root).use { it.getInputStream(it.getEntry("$internalName.class")).readBytes() }

    /** Reads a class and checks that every method of it verifies. */
    fun read(root: File, internalName: String): ClassNode =
        ClassNode().also { node ->
            ClassReader(bytes(root, internalName)).accept(node, 0)
            // A hook that leaves the stack with wrong types makes this throw, so each read doubles
            // as a check on the bytecode.
            node.methods.forEach { Analyzer(BasicVerifier()).analyze(node.name, it) }
        }

    /**
     * Fails unless exactly one method matches. Pass desc when the name is overloaded.
     */
    fun method(node: ClassNode, name: String, desc: String? = null): MethodNode =
        node.methods.single { it.name == name && (desc == null || it.desc == desc) }

    /** The method's calls, loads and returns, e.g. "ALOAD 1" or "owner.name". */
    fun code(method: MethodNode): List<String> = method.instructions.mapNotNull {
        // Constants, fields, jumps and every other instruction are dropped, so the expected lists
        // stay short.
        when (it) {
            is MethodInsnNode -> "${it.owner}.${it.name}"
            is VarInsnNode -> "${Printer.OPCODES[it.opcode]} ${it.`var`}"
            is InsnNode -> Printer.OPCODES[it.opcode].takeIf { op -> op.endsWith("RETURN") }
            else -> null
        }
    }

    /** The hook calls written into the method. */
    fun hooks(method: MethodNode): List<String> = code(method).filter { it.startsWith(TRACKER) }
}
