/*
 * Adds calls to Conviva hooks into a class's bytecode in two passes. LambdaClassInspector stores
 * the whole class as a ClassNode. While the class is read, it records which lambda implementation
 * methods produce the interface that owns AsmConstants.VIEW_ONCLICK_METHOD. At visitEnd it replays
 * the stored class through InjectionClassInstrumentor, which then has the complete lambdaMap. For
 * each method, the second pass either injects a fixed hook call for a few specific methods or
 * hands the method to ConvivaMethodVisitor and the visitor chain. The class is stored first
 * because a lambda body method can appear before the method whose invokedynamic refers to it.
 */
package com.conviva.sdk.plugin.asm

import com.conviva.sdk.plugin.InstrumentationConfig
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode

/**
 * First pass: as a ClassNode it keeps every method it is fed, so nothing reaches nextClassVisitor
 * until visitEnd replays the stored class.
 */
class LambdaClassInspector(val apiLevel: Int, val currentClassName: String, val nextClassVisitor: ClassVisitor, val config : InstrumentationConfig) : ClassNode(apiLevel) {
    val logger: Logger = Logging.getLogger(AsmConstants.LOGGER_NAME)
    /**
     * Keyed by the implementation method's name followed by its descriptor, such as
     * "lambda$onCreate$0(Landroid/view/View;)V". The owner class is not part of the key, and a
     * repeated key overwrites the entry with the same value.
     */
    val lambdaMap = HashMap<String, Method>()

    init {
        logger.debug("VisitMethod = ${config.pluginConfig.logVisits} ${config.pluginConfig.logInstrumentation} ${config.pluginConfig.clickTracking} ${config.pluginConfig.networkTracking}")
    }

    override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor {
        logger.debug("VisitMethod = $name  className= $currentClassName")
        // The ClassNode's own visitor stores the method; the wrapper below only watches
        // instructions on their way into it.
        var methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        methodVisitor = object : MethodVisitor(apiLevel, methodVisitor) {
            override fun visitInvokeDynamicInsn(
                name: String?,
                descriptor: String?,
                bootstrapMethodHandle: Handle?,
                vararg bootstrapMethodArguments: Any
            ) {

                when (bootstrapMethodHandle) {
                    AsmConstants.LAMBDA_METAFACTORY_HANDLE -> {
                        // The return type of an invokedynamic descriptor is the functional
                        // interface that the call site produces.
                        val interfaceType = Type.getMethodType(descriptor).returnType

                        // Remember lambdas implementing View.OnClickListener so their bodies can be instrumented
                        if (interfaceType.internalName == AsmConstants.VIEW_ONCLICK_METHOD.owner.internalName && bootstrapMethodArguments.size > 1) {
                            // For LambdaMetafactory the second static argument is the
                            // implementation method handle; the size check keeps index 1 in range.
                            val handle = bootstrapMethodArguments[1] as Handle
                            // The last argument is true when the handle tag shares a bit with 6.
                            // For example, H_INVOKESTATIC (6) gives 6 and 6 = 6, so true, while
                            // H_INVOKEINTERFACE (9) gives 9 and 6 = 0, so false.
                            val method = Method(
                                Type.getObjectType(handle.owner),
                                handle.name,
                                handle.desc,
                                handle.tag and 0x6 != 0
                            )

                            lambdaMap["${method.name}${method.desc}"] =
                                AsmConstants.VIEW_ONCLICK_METHOD
                        }
                    }
                    AsmConstants.LAMBDA_ALT_METAFACTORY_HANDLE -> {}
                }
                // The instruction is forwarded in every case, so the stored method body keeps it
                // unchanged.
                super.visitInvokeDynamicInsn(
                    name, descriptor, bootstrapMethodHandle,
                    *bootstrapMethodArguments
                )
            }
        }
        return methodVisitor
    }

    override fun visitEnd() {
        val next = InjectionClassInstrumentor(
            apiLevel,
            nextClassVisitor,
            currentClassName,
            lambdaMap,
            interfaces,
            config
        )
        // Replays the complete stored class into the second pass, so lambdaMap already holds
        // entries from all methods by the time any method is rewritten.
        accept(next)
        super.visitEnd()
    }

    /**
     * Second pass: for each method it picks either one fixed hook injection or the general
     * instrumentation visitors, and passes everything on to nextClassVisitor.
     */
    class InjectionClassInstrumentor(val apiLevel: Int, val nextClassVisitor: ClassVisitor?, val currentClassName: String, val lambdaMap : HashMap<String, Method>, val interfaces : List<String>, val config : InstrumentationConfig): ClassVisitor(apiLevel, nextClassVisitor) {

        override fun visitMethod(
            access: Int,
            name: String?,
            descriptor: String?,
            signature: String?,
            exceptions: Array<out String>?
        ): MethodVisitor {
            var methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
            // The non-null assertions throw if ASM supplies a null name or descriptor; the Method
            // built here is compared with the fixed targets below.
            val currentMethod = Method(Type.getObjectType(currentClassName), name!!, descriptor!!)
            if (currentMethod == AsmConstants.COMPOSE_FOUNDATION_MODIFIER_CLICKABLE) {
                methodVisitor = object : MethodVisitor(apiLevel, methodVisitor) {
                    override fun visitMethodInsn(
                        opcode: Int,
                        owner: String?,
                        name: String?,
                        descriptor: String?,
                        isInterface: Boolean
                    ) {
                        // Call the Conviva Compose click hook right before ClickableElement is constructed
                        if (owner == "androidx/compose/foundation/ClickableElement" && name == "<init>") {
                            // The constructor arguments are on the stack at this point. The top
                            // one is parked in local 7 and the one beneath it is dropped. Locals 4
                            // and 6 are passed to the hook, whose return value must take the
                            // dropped argument's place so the stack matches the constructor
                            // descriptor again once local 7 is pushed back. These slot numbers
                            // depend on the bytecode layout of the matched method.
                            super.visitVarInsn(ASTORE, 7)
                            super.visitInsn(POP)
                            super.visitVarInsn(ALOAD, 4)
                            super.visitVarInsn(ALOAD, 6)
                            super.visitMethodInsn(
                                INVOKESTATIC,
                                AsmConstants.CONVIVA_COMPOSE_ONCLICK_METHOD.owner.internalName,
                                AsmConstants.CONVIVA_COMPOSE_ONCLICK_METHOD.name,
                                AsmConstants.CONVIVA_COMPOSE_ONCLICK_METHOD.desc,
                                false
                            )
                            super.visitVarInsn(ALOAD, 7)
                        }
                        super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
                    }
                }
            } else if (currentMethod == AsmConstants.NAV_CONTROLLER_INIT) {
                methodVisitor = object : MethodVisitor(apiLevel, methodVisitor) {
                    // Set once the code section starts, so RETURN is matched only inside the
                    // method body.
                    private var isInBody = false
                    override fun visitCode() {
                        super.visitCode()
                        isInBody = true
                    }

                    override fun visitInsn(opcode: Int) {
                        // Runs before each void RETURN, so the hook fires on every normal exit but
                        // not when the method ends by throwing.
                        if (isInBody && opcode == RETURN) {
                            // Emitted straight to the delegate mv, so the added instructions
                            // bypass this visitor's own overrides.
                            mv.visitVarInsn(ALOAD, 0)
                            mv.visitMethodInsn(
                                INVOKESTATIC,
                                AsmConstants.CONVIVA_NAVIGATION_INSTRUMENT.owner.internalName,
                                AsmConstants.CONVIVA_NAVIGATION_INSTRUMENT.name,
                                AsmConstants.CONVIVA_NAVIGATION_INSTRUMENT.desc,
                                false
                            )
                        }
                        super.visitInsn(opcode)
                    }
                }
            } else if (currentMethod == AsmConstants.FRAGMENT_SETUSERVISIBLEHINT) {
                methodVisitor = object : MethodVisitor(apiLevel, methodVisitor) {

                    private var isInBody = false

                    override fun visitCode() {
                        super.visitCode()
                        isInBody = true
                    }
                    override fun visitInsn(opcode: Int) {
                        if (isInBody && opcode == RETURN) {
                            mv.visitVarInsn(ALOAD, 0)
                            // ILOAD reads slot 1, the first parameter after this, which must be
                            // int-sized, such as a boolean.
                            mv.visitVarInsn(ILOAD, 1)
                            mv.visitMethodInsn(
                                INVOKESTATIC,
                                AsmConstants.CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.owner.internalName,
                                AsmConstants.CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.name,
                                AsmConstants.CONVIVA_FRAGMENT_SETUSERVISIBLEHINT.desc,
                                false
                            )
                        }
                        super.visitInsn(opcode)
                    }

                }
            } else if(currentMethod == AsmConstants.ANDROIDX_FRAGMENTACTIVITY_ONNEWINTENT){
                methodVisitor = object : MethodVisitor(apiLevel, methodVisitor) {
                    private var isInBody = false
                    override fun visitCode() {
                        super.visitCode()
                        isInBody = true
                    }

                    override fun visitInsn(opcode: Int) {
                        if (isInBody && opcode == RETURN) {
                            mv.visitVarInsn(ALOAD, 0)
                            // Slot 1 is the first parameter, passed to the hook together with
                            // this.
                            mv.visitVarInsn(ALOAD, 1)
                            mv.visitMethodInsn(
                                INVOKESTATIC,
                                AsmConstants.CONVIVA_ONNEWINTENT.owner.internalName,
                                AsmConstants.CONVIVA_ONNEWINTENT.name,
                                AsmConstants.CONVIVA_ONNEWINTENT.desc,
                                false
                            )
                        }
                        super.visitInsn(opcode)
                    }
                }
            } else {
                // Every method that matches none of the fixed targets ends up here, with the first
                // pass's lambdaMap, the class type and its interfaces.
                methodVisitor = ConvivaMethodVisitor(
                    apiLevel,
                    methodVisitor,
                    access,
                    name,
                    descriptor,
                    lambdaMap,
                    Type.getObjectType(currentClassName),
                    interfaces.toTypedArray(),
                    config
                )
                // The visitor that buildVisitorChain returns, built from the ConvivaMethodVisitor
                // above, is the one that receives this method's events.
                methodVisitor = InstrumentationVisitor.buildVisitorChain(
                    methodVisitor,
                    config,
                    access,
                    name,
                    descriptor,
                    signature,
                    exceptions
                )
            }
            return methodVisitor
        }
    }
}
