package com.conviva.sdk.plugin.asm

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Rewrites matching virtual WebView calls into static calls listed in
 * WEBVIEW_METHOD_REDIRECTS. A super call stays, since the helper would dispatch back into the override.
 */
class WebViewMethodRedirectVisitor(
    api: Int,
    downstream: MethodVisitor
) : MethodVisitor(api, downstream) {

    constructor(downstream: MethodVisitor) : this(AsmConstants.ASM_API_VERSION, downstream)

    override fun visitMethodInsn(
        opcode: Int,
        owner: String,
        name: String,
        descriptor: String,
        isInterface: Boolean
    ) {
        if (
            opcode == Opcodes.INVOKEVIRTUAL &&
            !isInterface &&
            owner == AsmConstants.ANDROID_WEBKIT_WEBVIEW
        ) {
            // The target descriptor must take the WebView receiver as its first argument, since
            // the stack layout is left unchanged. Calls with no entry pass through untouched.
            AsmConstants.WEBVIEW_METHOD_REDIRECTS[Triple(owner, name, descriptor)]?.let {
                super.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    it.owner.internalName,
                    it.name,
                    it.desc,
                    false
                )
                // This return prevents the original call from also being emitted.
                return
            }
        }
        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
    }
}
