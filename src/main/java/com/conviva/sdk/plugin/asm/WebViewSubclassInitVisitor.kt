package com.conviva.sdk.plugin.asm

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Inserts a static call taking `this` before every RETURN of each constructor (`<init>`)
 * in a WebView subclass.
 *
 * Setting `isWebViewSubclass = false` makes this a no-op pass-through.
 */
internal class WebViewSubclassInitVisitor(
    private val isWebViewSubclass: Boolean,
    cv: ClassVisitor?,
) : ClassVisitor(AsmConstants.ASM_API_VERSION, cv) {

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?,
    ): MethodVisitor? {
        val mv = super.visitMethod(access, name, descriptor, signature, exceptions)
        // A null downstream visitor means the method is being dropped, so there is nothing to
        // buffer or patch.
        if (!isWebViewSubclass || name != "<init>" || mv == null) return mv
        return WebViewInitMethodNode(access, name, descriptor, signature, exceptions, mv)
    }

    /**
     * Buffers the method into a [MethodNode], then before forwarding the buffer to the
     * downstream [MethodVisitor]:
     *  1. Inserts `ALOAD 0` + the instrumentation `INVOKESTATIC` immediately before every `RETURN`.
     *  2. Bumps [MethodNode.maxStack] by 1 to account for the extra operand on the stack.
     */
    private class WebViewInitMethodNode(
        access: Int, name: String, descriptor: String?, signature: String?,
        exceptions: Array<out String>?, private val downstream: MethodVisitor,
    ) : MethodNode(AsmConstants.ASM_API_VERSION, access, name, descriptor, signature, exceptions) {

        override fun visitEnd() {
            super.visitEnd()
            // The patch needs the whole instruction list, so it must run after super.visitEnd()
            // has buffered every instruction and before accept replays them.
            patchReturnSites()
            // Forward the buffered, patched method to the downstream writer.
            accept(downstream)
        }

        /**
         * Collect first, mutate second, so the `InsnList` is not changed while it is being
         * iterated. For every `RETURN` opcode, insert a fresh `InsnList` containing
         * `ALOAD 0` + the instrumentation `INVOKESTATIC`.
         */
        private fun patchReturnSites() {
            val returnSites = mutableListOf<AbstractInsnNode>()
            val iter = instructions.iterator()
            while (iter.hasNext()) {
                val insn = iter.next()
                // Only void RETURN is matched; a constructor returns void, so this covers every
                // normal exit, including early ones.
                if (insn.opcode == Opcodes.RETURN) returnSites.add(insn)
            }
            // A constructor that only ends by throwing gets no call, and maxStack is left
            // unchanged.
            if (returnSites.isEmpty()) return
            for (ret in returnSites) {
                val patch = InsnList().apply {
                    add(VarInsnNode(Opcodes.ALOAD, 0))
                    add(AsmConstants.CONVIVA_WEBVIEW_INSTRUMENT.toInvokestaticInsn())
                }
                instructions.insertBefore(ret, patch)
            }
            // One slot covers the pushed `this`; every insertion point is a RETURN, so only this
            // one extra value is live at each.
            maxStack += 1
        }
    }
}
