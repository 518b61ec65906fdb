/*
 * Inserts static hook calls into one method as its instructions stream to the next visitor. With
 * click tracking on, the hook is added at method entry when the method is onClick of a class
 * listing the onClick interface, or when it is a lambda body recorded earlier. Lambda bodies are
 * recorded in lambdaTargetMethodMap, which this visitor both fills, from invokedynamic lambda
 * creations, and reads. A body is therefore caught only if the map already holds it when that
 * body's visitCode runs. With network tracking on, known URLConnection and OkHttp calls are
 * matched by owner, name and descriptor, and are then replaced, followed, preceded or surrounded
 * by hook calls.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

internal class ConvivaMethodVisitor(
    api: Int,
    mv: MethodVisitor,
    private val access: Int,
    private val methodName: String,
    private val methodDesc: String,
    private val lambdaTargetMethodMap: HashMap<String, Method>,
    private val currentType: Type,
    private val interfaces: Array<String?>?,
    private val config: InstrumentationConfig,
) : MethodVisitor(api, mv) {

    private val logger: Logger = Logging.getLogger(ConvivaMethodVisitor::class.java)

    override fun visitCode() {
        super.visitCode()
        logger.debug("Visit code: $methodName desc: $methodDesc}")
        if (config.pluginConfig.clickTracking) {
            val currentMethod = Method(
                currentType,
                methodName,
                methodDesc,
                access and Opcodes.ACC_STATIC != 0
            )
            // Keys are method name plus descriptor. The loop stops at the first entry whose target
            // name equals this method's name and whose argIndex is 0; returning then leaves
            // visitCode with no click hook at all, including the interface check below.
            lambdaTargetMethodMap.keys.map {
                val targetMethod = lambdaTargetMethodMap[it]!!
                val isLambda = currentMethod.name == targetMethod.name
                if (isLambda && targetMethod.argIndex == 0) {
                    logger.debug(
                        "Conviva: skipping ${targetMethod.name} on lambda ${currentMethod.name} because of arg0"
                    )
                    return
                }
                // An exact name-and-descriptor match marks this method as a recorded lambda body.
                if (it == methodName + methodDesc) {
                    visitOnClickMethod(currentMethod)
                }
            }
            if (interfaces != null) {
                val isOnClickMethod = interfaces.contains(AsmConstants.VIEW_ONCLICK_METHOD.owner.internalName)
                        && methodName == AsmConstants.VIEW_ONCLICK_METHOD.name
                if (isOnClickMethod) {
                    visitOnClickMethod(currentMethod)
                }
            }
        }
    }

    private fun visitOnClickMethod(currentMethod: Method) {
        // The hook receives the method's last parameter. For example, an onClick with one
        // parameter gives argIndex 0, and its slot comes from getLocalsSlotForParameter.
        val argIndex = currentMethod.parameterTypes.size - 1
        val localsSlot = currentMethod.getLocalsSlotForParameter(argIndex)
        val parameterType = currentMethod.parameterTypes[argIndex]
        if (parameterType != null) {
            // getOpcode(ILOAD) picks the load matching the parameter type, such as ALOAD for an
            // object reference.
            visitVarInsn(parameterType.getOpcode(Opcodes.ILOAD), localsSlot)
            visitConvivaMethodInsn(AsmConstants.CONVIVA_ONCLICK_METHOD)
        }
    }

    override fun visitMethodInsn(opcode: Int, owner: String, name: String, desc: String, itf: Boolean) {
        if (config.pluginConfig.logVisits) {
            logger.debug("visitMethodInsn opcode: $opcode owner: $owner name: $name desc: $desc")
        }
        if (config.pluginConfig.networkTracking) {
            when (Method(Type.getObjectType(owner), name, desc)) {
                // The original call is not emitted; the static hook is invoked in its place.
                AsmConstants.URL_CONNECTION_OPENSTREAM_METHOD -> {
                    visitConvivaMethodInsn(AsmConstants.CONVIVA_URLCONN_OPENSTREAM_METHOD)
                }
                AsmConstants.URL_CONNECTION_OPENCONNECTION_METHOD -> {
                    // The original runs first, so the hook sees its result on the stack.
                    super.visitMethodInsn(opcode, owner, name, desc, itf)
                    visitConvivaMethodInsn(AsmConstants.CONVIVA_URLCONN_OPENCONNECTION_METHOD)
                }
                AsmConstants.URL_CONNECTION_GETCONTENT_METHOD -> {
                    visitConvivaMethodInsn(AsmConstants.CONVIVA_URLCONN_GETCONTENT_METHOD)
                }
                AsmConstants.OKHTTP_CLIENT_BUILDER__BUILD -> {
                    // First, call builds OkHttpClient
                    super.visitMethodInsn(opcode, owner, name, desc, itf)
                    visitConvivaMethodInsn(AsmConstants.CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD)
                }
                AsmConstants.OKHTTP_CLIENT_NEW_WEBSOCKET -> {
                    // First, we are going to wrap input parameters
                    visitConvivaMethodInsn(AsmConstants.CONVIVA_OKHTTP_WEBSOCKET_LISTENER)
                    super.visitMethodInsn(opcode, owner, name, desc, itf)
                    visitConvivaMethodInsn(AsmConstants.CONVIVA_WEBSOCKET_WRAP)
                }
                AsmConstants.OKHTTP_CLIENT_NEW_EVENTSOURCE -> {
                    // Only the arguments are passed through a hook; the result is left as is.
                    visitConvivaMethodInsn(AsmConstants.CONVIVA_OKHTTP_EVENTSOURCE_LISTENER)
                    super.visitMethodInsn(opcode, owner, name, desc, itf)
                }
                else -> {
                    super.visitMethodInsn(opcode, owner, name, desc, itf)
                }
            }
        } else {
            super.visitMethodInsn(opcode, owner, name, desc, itf)
        }
    }

    private fun visitConvivaMethodInsn(asmMethod: Method) {
        // This calls super directly, so the inserted call never re-enters this class's
        // visitMethodInsn matching.
        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            asmMethod.owner.internalName,
            asmMethod.name,
            asmMethod.desc,
            false
        )
        if (config.pluginConfig.logInstrumentation) {
            logger.debug("@@@@@@@@@@ I instrumented a call to {}", asmMethod)
        }
    }

    override fun visitInvokeDynamicInsn(
        name: String?,
        descriptor: String?,
        bootstrapMethodHandle: Handle?,
        vararg bootstrapMethodArguments: Any
    ) {
        if (config.pluginConfig.clickTracking) {
            when (bootstrapMethodHandle) {
                // For LambdaMetafactory, bootstrap argument 1 is the implementation method handle,
                // which is recorded when the lambda's interface is the onClick owner.
                AsmConstants.LAMBDA_METAFACTORY_HANDLE -> {
                    val interfaceType = Type.getMethodType(descriptor).returnType
                    if (interfaceType.internalName == AsmConstants.VIEW_ONCLICK_METHOD.owner.internalName) {
                        if (bootstrapMethodArguments.size > 1) {
                            val handle = bootstrapMethodArguments[1] as Handle
                            val lambdaMethod = Method(
                                Type.getObjectType(handle.owner),
                                handle.name,
                                handle.desc,
                                handle.tag and 6 != 0
                            )
                            lambdaTargetMethodMap[lambdaMethod.name + lambdaMethod.desc] =
                                AsmConstants.VIEW_ONCLICK_METHOD
                        }
                    }
                }
                AsmConstants.LAMBDA_ALT_METAFACTORY_HANDLE -> {
                    // Lambdas built by altMetafactory are never recorded, so their bodies get no
                    // click hook.
                    logger.debug("Skipping LambdaMetafactory.altMetafactory in  {}{}{}.", currentType, name, descriptor)
                }
            }
        }
        // The invokedynamic instruction itself is always passed on unchanged.
        super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, *bootstrapMethodArguments)
    }

}
