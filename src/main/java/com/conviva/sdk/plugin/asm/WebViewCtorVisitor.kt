package com.conviva.sdk.plugin.asm

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.TypeInsnNode
import org.objectweb.asm.tree.VarInsnNode

class WebViewCtorVisitor(
    access: Int,
    name: String,
    descriptor: String,
    signature: String?,
    exceptions: Array<out String>?,
    private val downstream: MethodVisitor
) : MethodNode(
    AsmConstants.ASM_API_VERSION,
    access,
    name,
    descriptor,
    signature,
    exceptions
) {

    override fun visitEnd() {
        super.visitEnd()
        // Rewrite only after super.visitEnd(), once the whole method body is buffered in this
        // node; accept() then replays the modified body to the next visitor.
        instrumentWebViewCtors()
        accept(downstream)
    }

    /**
     * Finds WebView constructor invocations and injects conviva instrumentation calls.
     */
    private fun instrumentWebViewCtors() {
        // Stack tracking: we need to find new WebView → ... → INVOKESPECIAL <init>
        // Use a simple approach: track NEW WebView instructions and match their <init>
        var pendingWebViewNew = 0
        // Call sites are collected first and patched in a second pass, so the instruction list is
        // not changed while it is being iterated.
        val ctorCalls = mutableListOf<MethodInsnNode>()

        for (insn in instructions) {
            when {
                insn.type == AbstractInsnNode.TYPE_INSN -> {
                    val typeInsn = insn as? TypeInsnNode
                    if (typeInsn != null && typeInsn.opcode == Opcodes.NEW &&
                        isWebViewType(typeInsn.desc)
                    ) {
                        pendingWebViewNew++
                    }
                }
                // Calls are only checked while a NEW WebView is still unmatched; the counter lets
                // nested WebView constructions in the arguments pair up in order.
                insn.type == AbstractInsnNode.METHOD_INSN && pendingWebViewNew > 0 -> {
                    val methodInsn = insn as? MethodInsnNode ?: continue
                    if (methodInsn.opcode == Opcodes.INVOKESPECIAL &&
                        isWebViewType(methodInsn.owner) &&
                        methodInsn.name == "<init>"
                    ) {
                        ctorCalls += methodInsn
                        pendingWebViewNew--
                    }
                }
            }
        }

        // With no match the method is passed on unchanged and no local slot is added.
        if (ctorCalls.isEmpty()) return

        // We need a temp local variable to store the WebView instance.
        // Use maxLocals as the slot index (MethodNode tracks the max).
        val webViewLocal = maxLocals
        // A slot past every existing local means no live variable is overwritten. One slot serves
        // all sites, because each value is reloaded right after it is stored.
        maxLocals++

        for (ctorCall in ctorCalls) {
            // After the constructor call, stack has the WebView instance on top.
            // Store it to local, load it as the argument, call instrument, then leave it on stack.
            val insertList = InsnList()

            // Store current top-of-stack WebView to local
            insertList.add(VarInsnNode(Opcodes.ASTORE, webViewLocal))
            // Push WebView as the argument of the instrument call
            insertList.add(VarInsnNode(Opcodes.ALOAD, webViewLocal))
            // Call instrument(webView)
            insertList.add(
                MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    AsmConstants.CONVIVA_WEBVIEW_INSTRUMENT.owner.internalName,
                    AsmConstants.CONVIVA_WEBVIEW_INSTRUMENT.name,
                    AsmConstants.CONVIVA_WEBVIEW_INSTRUMENT.desc,
                    false
                )
            )
            // Load WebView back onto stack (instrument consumes it, so we push it again)
            insertList.add(VarInsnNode(Opcodes.ALOAD, webViewLocal))

            // Insert after the constructor call instruction
            instructions.insert(ctorCall, insertList)
        }
    }

    /**
     * Only the exact class matches; constructors of subclasses are not instrumented.
     */
    private fun isWebViewType(internalName: String): Boolean =
        internalName == AsmConstants.ANDROID_WEBKIT_WEBVIEW
}
