/*
 * Rewrites class bytecode during the Gradle build so that chosen framework and app methods call
 * static tracking hooks. `visit` records the class type and its interfaces. `visitMethod` checks
 * each method against four fixed targets (FragmentActivity.onNewIntent, NavController
 * construction, Fragment.setUserVisibleHint and a Compose clickable method) and gives each of them
 * its own small visitor. Every other method goes to ConvivaMethodVisitor, which
 * `buildVisitorChain` may wrap in WebView visitors. `lambdaTargetMethodMap` is shared by all
 * methods of the class: an invokedynamic that builds a View.OnClickListener records its lambda
 * target, and a lambda body gets the click hook only if that site was visited earlier.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.commons.AdviceAdapter

/**
 * `config.pluginConfig` supplies the switches read here: logVisits, clickTracking,
 * networkTracking, logInstrumentation and webViewSync.
 */
class InstrumentationVisitor(
    classVisitor: ClassVisitor,
    private val config: InstrumentationConfig
) : ClassVisitor(AsmConstants.ASM_API_VERSION, classVisitor) {

    private val logger = Logging.getLogger(InstrumentationVisitor::class.java)
    /**
     * Set in `visit`, which ASM calls before any `visitMethod`; reading it earlier throws because
     * it is lateinit.
     */
    private lateinit var currentType: Type
    /**
     * Internal names of the directly implemented interfaces, or null; handed to each
     * ConvivaMethodVisitor to spot OnClickListener implementers.
     */
    private var interfaces: Array<String>? = null
    /**
     * Keyed by a lambda target's name followed by its descriptor, the same form `visitCode` builds
     * from methodName + methodDesc.
     */
    private val lambdaTargetMethodMap: HashMap<String, Method> = hashMapOf()


    override fun visit(
        version: Int,
        access: Int,
        className: String,
        signature: String?,
        superName: String?,
        interfaces: Array<String>?
    ) {
        // `Type.getObjectType` expects the slash-separated internal name that ASM passes as
        // className.
        currentType = Type.getObjectType(className)

        if (config.pluginConfig.logVisits) {
            val log = StringBuilder()
            log.append("VISITING CLASS ")
                .append(className)
                .append("   signature: ").append(signature)
                .append(" superName: ").append(superName ?: "")
                .append(" interfaces: ").append(interfaces?.joinToString())
            logger.debug(log.toString())
        }
        this.interfaces = interfaces

        super.visit(version, access, className, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int, methodName: String, methodDesc: String,
        signature: String?, exceptions: Array<String>?
    ): MethodVisitor {
        if (config.pluginConfig.logVisits) {
            val log = StringBuilder()
            log.append("Visit method: ").append(methodName).append(" desc: ")
                .append(methodDesc).append(" signature: ")
                .append(signature).append(" exceptions: ")
                .append(exceptions?.joinToString())
            logger.debug(log.toString())
        }

        // The downstream visitor is fetched first, so every wrapper below writes its original and
        // injected instructions into it.
        val methodVisitorResult = super.visitMethod(
            access, methodName, methodDesc, signature, exceptions
        )

        // A method matching one of the constants below returns its dedicated visitor at once, so
        // it never reaches ConvivaMethodVisitor or the WebView chain.
        val method = Method(currentType, methodName, methodDesc)

        // At each plain RETURN of onNewIntent the hook runs after the original body, so it sees
        // the activity after its own handling. Exits by ATHROW are not matched.
        if (method == AsmConstants.ANDROIDX_FRAGMENTACTIVITY_ONNEWINTENT) {
            return object : MethodVisitor(AsmConstants.ASM_API_VERSION, methodVisitorResult) {
                private var isInBody = false
                override fun visitCode() {
                    super.visitCode()
                    isInBody = true
                }

                override fun visitInsn(opcode: Int) {
                    if (isInBody && opcode == Opcodes.RETURN) {
                        // In an instance method, slot 0 holds this and slot 1 the first argument,
                        // so the hook descriptor must take these two values in this order.
                        methodVisitorResult.visitVarInsn(Opcodes.ALOAD, 0) // this
                        methodVisitorResult.visitVarInsn(Opcodes.ALOAD, 1) // intent
                        methodVisitorResult.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            AsmConstants.CONVIVA_ONNEWINTENT.owner.internalName,
                            AsmConstants.CONVIVA_ONNEWINTENT.name,
                            AsmConstants.CONVIVA_ONNEWINTENT.desc,
                            false
                        )
                    }
                    super.visitInsn(opcode)
                }
            }
        }

        // In a constructor, RETURN comes after the super constructor call, so `this` is fully
        // initialised when it is passed to the hook.
        if (method == AsmConstants.NAV_CONTROLLER_INIT) {
            return object : MethodVisitor(AsmConstants.ASM_API_VERSION, methodVisitorResult) {
                private var isInBody = false

                override fun visitCode() {
                    super.visitCode()
                    isInBody = true
                }

                override fun visitInsn(opcode: Int) {
                    if (isInBody && opcode == Opcodes.RETURN) {
                        methodVisitorResult.visitVarInsn(Opcodes.ALOAD, 0) // this
                        methodVisitorResult.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            AsmConstants.CONVIVA_NAVIGATION_INSTRUMENT.owner.internalName,
                            AsmConstants.CONVIVA_NAVIGATION_INSTRUMENT.name,
                            AsmConstants.CONVIVA_NAVIGATION_INSTRUMENT.desc,
                            false
                        )
                    }
                    super.visitInsn(opcode)
                }
            }
        }

        // Same RETURN-time injection, but the boolean argument is loaded with ILOAD because the
        // JVM keeps booleans in an int slot.
        if (method == AsmConstants.FRAGMENT_SETUSERVISIBLEHINT) {
            return object : MethodVisitor(AsmConstants.ASM_API_VERSION, methodVisitorResult) {
                private var isInBody = false

                override fun visitCode() {
                    super.visitCode()
                    isInBody = true
                }

                override fun visitInsn(opcode: Int) {
                    if (isInBody && opcode == Opcodes.RETURN) {
                        methodVisitorResult.visitVarInsn(Opcodes.ALOAD, 0) // this
                        methodVisitorResult.visitVarInsn(Opcodes.ILOAD, 1) // boolean argument
                        methodVisitorResult.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            AsmConstants.CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.owner.internalName,
                            AsmConstants.CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.name,
                            AsmConstants.CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.desc,
                            false
                        )
                    }
                    super.visitInsn(opcode)
                }
            }
        }

        // Only the ClickableElement constructor call inside this method is changed; all other
        // instructions pass through untouched.
        if (method == AsmConstants.COMPOSE_FOUNDATION_MODIFIER_CLICKABLE) {
            return object :
                MethodVisitor(AsmConstants.ASM_API_VERSION, methodVisitorResult) {

                override fun visitMethodInsn(
                    opcode: Int,
                    owner: String?,
                    name: String?,
                    descriptor: String?,
                    isInterface: Boolean
                ) {
                    // The hook's return value takes the place of the popped operand. Its
                    // descriptor must therefore return one value, or the constructor would receive
                    // fewer arguments. Slots 4, 6 and 7 are fixed numbers tied to the local layout
                    // of the matched method.
                    if (owner == "androidx/compose/foundation/ClickableElement" && name == "<init>") {
                        // Stash the top of the stack in local 7 and call the Conviva hook with locals 4 and 6
                        super.visitVarInsn(Opcodes.ASTORE, 7)
                        super.visitInsn(Opcodes.POP)
                        super.visitVarInsn(Opcodes.ALOAD, 4)
                        super.visitVarInsn(Opcodes.ALOAD, 6)
                        super.visitMethodInsn(
                            Opcodes.INVOKESTATIC,
                            AsmConstants.CONVIVA_COMPOSE_ONCLICK_METHOD.owner.internalName,
                            AsmConstants.CONVIVA_COMPOSE_ONCLICK_METHOD.name,
                            AsmConstants.CONVIVA_COMPOSE_ONCLICK_METHOD.desc,
                            false
                        )
                        super.visitVarInsn(Opcodes.ALOAD, 7)
                    }

                    // The original constructor call is always emitted, after the operands have
                    // been rearranged.
                    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                }
            }
        }

        // Everything else gets the general visitor, wrapped as configured.
        return buildVisitorChain(
            ConvivaMethodVisitor(AsmConstants.ASM_API_VERSION, methodVisitorResult, access, methodName, methodDesc, lambdaTargetMethodMap, currentType, interfaces, config),
            config,
            access,
            methodName,
            methodDesc,
            signature,
            exceptions
        )
    }

    /**
     * AdviceAdapter keeps the access flags and methodDesc passed to it, and `visitCode` reads them
     * as inherited fields.
     */
    class ConvivaMethodVisitor(
        api: Int,
        mv: MethodVisitor,
        access: Int,
        private val methodName: String,
        methodDesc: String,
        private val lambdaTargetMethodMap: HashMap<String, Method>,
        private val currentType: Type,
        private val interfaces: Array<String>?,
        private val config: InstrumentationConfig
    ) : AdviceAdapter(api, mv, access, methodName, methodDesc) {

        private val logger = Logging.getLogger(ConvivaMethodVisitor::class.java)

        override fun visitCode() {
            super.visitCode()
            logger.debug("Visit code: $methodName desc: $methodDesc}")
            // With click tracking off, nothing is injected at method entry.
            if (!config.pluginConfig.clickTracking) return
            // Only this Method is built with the static flag, because it is later asked for a
            // parameter's locals slot, which moves by one when slot 0 holds this.
            val currentMethod = Method(currentType, methodName, methodDesc, access and Opcodes.ACC_STATIC != 0)
            // If a map value shares this method's name and has argIndex 0, the method returns at
            // once, skipping the remaining keys and the interface check below. Otherwise a key
            // equal to this method's name + descriptor injects the click hook at entry.
            for (key in lambdaTargetMethodMap.keys) {
                val targetMethod = lambdaTargetMethodMap[key]!!
                val isLambda = currentMethod.name == targetMethod.name
                if (isLambda && targetMethod.argIndex == 0) {
                    logger.debug(
                        "Conviva: skipping ${targetMethod.name} on lambda ${currentMethod.name} because of arg0"
                    )
                    return
                } else if (key == methodName + methodDesc) {
                    visitOnClickMethod(currentMethod)
                }
            }
            // Covers classes that implement OnClickListener directly; the method is matched by
            // name only, not by descriptor.
            if (interfaces != null && interfaces.contains(AsmConstants.VIEW_ONCLICK_METHOD.owner.internalName) &&
                methodName == AsmConstants.VIEW_ONCLICK_METHOD.name) {
                visitOnClickMethod(currentMethod)
            }
        }

        private fun visitOnClickMethod(currentMethod: Method) {
            // The last parameter is the one reported, e.g. the View of onClick(View). A method
            // with no parameters gives -1 here, and the indexing below would then throw.
            val argIndex = currentMethod.parameterTypes.size - 1
            val localsSlot = currentMethod.getLocalsSlotForParameter(argIndex)
            val parameterType = currentMethod.parameterTypes[argIndex]
            if (parameterType != null) {
                // `getOpcode(ILOAD)` picks the load that fits the type, ALOAD for a View
                // reference. The hook must consume that value and return nothing, so the stack is
                // empty again at entry.
                visitVarInsn(parameterType.getOpcode(Opcodes.ILOAD), localsSlot)
                visitConvivaMethodInsn(AsmConstants.CONVIVA_ONCLICK_METHOD)
            }
        }

        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            desc: String,
            itf: Boolean
        ) {
            if (config.pluginConfig.logVisits) {
                logger.debug("visitMethodInsn opcode: $opcode owner: $owner name: $name desc: $desc")
            }
            // With network tracking off, every call is forwarded unchanged.
            if (!config.pluginConfig.networkTracking) {
                super.visitMethodInsn(opcode, owner, name, desc, itf)
                return
            }
            val calledMethod = Method(Type.getObjectType(owner), name, desc)
            // openStream is replaced: the original call is not emitted, and the static hook
            // consumes the same receiver the instance call would have used.
            if (calledMethod == AsmConstants.URL_CONNECTION_OPENSTREAM_METHOD) {
                visitConvivaMethodInsn(AsmConstants.CONVIVA_URLCONN_OPENSTREAM_METHOD)
            } else if (calledMethod == AsmConstants.URL_CONNECTION_OPENCONNECTION_METHOD) {
                // URL.openConnection
                super.visitMethodInsn(opcode, owner, name, desc, itf)
                // The original openConnection runs first. The hook then takes the returned
                // connection from the stack and leaves its own return value in its place.
                visitConvivaMethodInsn(AsmConstants.CONVIVA_URLCONN_OPENCONNECTION_METHOD)
            } else if (calledMethod == AsmConstants.URL_CONNECTION_GETCONTENT_METHOD) {
                // Like openStream, getContent is replaced rather than wrapped.
                visitConvivaMethodInsn(AsmConstants.CONVIVA_URLCONN_GETCONTENT_METHOD)
            } else if (calledMethod == AsmConstants.OKHTTP_CLIENT_BUILDER__BUILD) {
                //okhttp3.OkHttpClient$Builder.build
                super.visitMethodInsn(opcode, owner, name, desc, itf)
                // The hook receives the freshly built client and returns the value the caller will
                // use.
                visitConvivaMethodInsn(AsmConstants.CONVIVA_OKHTTP_CLIENT_BUILDER__BUILD)
            } else if (calledMethod == AsmConstants.OKHTTP_CLIENT_NEW_WEBSOCKET) {
                // OkHttpClient.newWebSocket websocket
                visitConvivaMethodInsn(AsmConstants.CONVIVA_OKHTTP_WEBSOCKET_LISTENER)
                super.visitMethodInsn(opcode, owner, name, desc, itf)
                visitConvivaMethodInsn(AsmConstants.CONVIVA_WEBSOCKET_WRAP)
            } else if (calledMethod == AsmConstants.OKHTTP_CLIENT_NEW_EVENTSOURCE) {
                // Only the listener is passed through a hook; the returned EventSource is left
                // untouched.
                visitConvivaMethodInsn(AsmConstants.CONVIVA_OKHTTP_EVENTSOURCE_LISTENER)
                super.visitMethodInsn(opcode, owner, name, desc, itf)
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf)
            }
        }

        /**
         * Calling super sends the hook past this class's own visitMethodInsn override, so injected
         * calls are never matched again as network calls.
         */
        private fun visitConvivaMethodInsn(method: Method) {
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                method.owner.internalName,
                method.name,
                method.desc,
                false
            )
            if (config.pluginConfig.logInstrumentation) {
                // The `{}` placeholder is filled with the method by the logger.
                logger.debug("@@@@@@@@@@ I instrumented a call to {}", method)
            }
        }

        override fun visitInvokeDynamicInsn(
            name: String?, descriptor: String?,
            bootstrapMethodHandle: Handle?, vararg bootstrapMethodArguments: Any
        ) {
            logger.debug(
                "Conviva: visitInvokeDynamicInsn in name = {} <--> desc={} " +
                        "   ===> handle={} ===> \n args[0]={} -- \n  args[1]={}"
                , name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments.getOrNull(0),
                bootstrapMethodArguments.getOrNull(1)
            )
            // With click tracking off, lambdas are not recorded and the instruction is forwarded
            // unchanged.
            if (!config.pluginConfig.clickTracking) {
                super.visitInvokeDynamicInsn(
                    name, descriptor,
                    bootstrapMethodHandle, *bootstrapMethodArguments
                )
                return
            }
            if (bootstrapMethodHandle == AsmConstants.LAMBDA_METAFACTORY_HANDLE) {
                // For LambdaMetafactory call sites, the descriptor's return type is the functional
                // interface being created.
                val returnType = Type.getMethodType(descriptor).returnType
                if (returnType.internalName == AsmConstants.VIEW_ONCLICK_METHOD.owner.internalName) {
                    // The second bootstrap argument of LambdaMetafactory.metafactory is the handle
                    // of the method holding the lambda body.
                    val targetHandle = bootstrapMethodArguments[1] as Handle
                    val targetMethod = Method(
                        Type.getObjectType(targetHandle.owner),
                        targetHandle.name,
                        targetHandle.desc,
                        targetHandle.tag and 6 != 0)
                    // Every recorded value is VIEW_ONCLICK_METHOD. The key lets the lambda body's
                    // own `visitCode` find it later in this class.
                    lambdaTargetMethodMap[targetMethod.name + targetMethod.desc] = AsmConstants.VIEW_ONCLICK_METHOD
                }
            } else if (bootstrapMethodHandle == AsmConstants.LAMBDA_ALT_METAFACTORY_HANDLE) {
                // Lambdas made through altMetafactory are not recorded, so their bodies never get
                // the click hook.
                logger.debug("Skipping LambdaMetafactory.altMetafactory in  {}{}{}.", currentType, name, descriptor)
            }
            // The instruction itself is always forwarded unchanged; only the map is affected.
            super.visitInvokeDynamicInsn(
                name, descriptor,
                bootstrapMethodHandle, *bootstrapMethodArguments
            )
        }
    }

    companion object {
        /**
         * Events enter the returned visitor and flow inward: WebViewCtorVisitor, then
         * WebViewMethodRedirectVisitor, then innerVisitor. With webViewSync off, innerVisitor is
         * returned as is.
         */
        fun buildVisitorChain(
            innerVisitor: MethodVisitor,
            config: InstrumentationConfig,
            access: Int,
            name: String,
            descriptor: String,
            signature: String?,
            exceptions: Array<out String>?
        ): MethodVisitor {
            var result = innerVisitor
            if (config.pluginConfig.webViewSync){
                result = WebViewMethodRedirectVisitor(result)
                // Outermost: each new WebView(...) site is followed by the instrument call.
                result = WebViewCtorVisitor(access, name, descriptor, signature, exceptions, result)
            }
            return result
        }
    }
}
