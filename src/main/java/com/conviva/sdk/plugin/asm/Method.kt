/*
 * Describes a JVM method by owner type, name and descriptor. From these it derives an INVOKESTATIC
 * node, the parameter list including the implicit receiver, and the local-variable slot of each
 * parameter. Equality and hashing ignore isStatic and argIndex.
 */
package com.conviva.sdk.plugin.asm

import java.util.Objects
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.MethodInsnNode

class Method(
    val owner: Type,
    val name: String,
    val desc: String,
    val isStatic: Boolean = false,
    val argIndex: Int = -1
) {

    /**
     * Throws for instance methods; isInterface must be true when owner is an interface.
     */
    fun toInvokestaticInsn(isInterface: Boolean = false) =
        if (this.isStatic)
            MethodInsnNode(Opcodes.INVOKESTATIC, this.owner.internalName, this.name, this.desc, isInterface)
        else throw IllegalArgumentException("toInvokestaticInsn() requires isStatic=true; $this is an instance method")

    /**
     * Recomputed on each access. For an instance method the receiver comes first, e.g. owner Foo
     * with desc "(IJ)V" gives [Foo, int, long].
     */
    val parameterTypes: Array<Type?> get() {
        val asmArgTypes = Type.getMethodType(this.desc).argumentTypes
        val numParams = asmArgTypes.size + if (this.isStatic) 0 else 1
        val mapping = arrayOfNulls<Type>(numParams)
        var nextParam = 0
        if (!this.isStatic)
            mapping[nextParam++] = this.owner
        for (i in 0 until asmArgTypes.size)
            mapping[nextParam++] = asmArgTypes[i]
        return mapping
    }

    /**
     * Slots add up the sizes of earlier parameters: [Foo, int, long] maps to 0, 1, 2, and a
     * parameter after the long would be at 4. An index outside the list throws.
     */
    fun getLocalsSlotForParameter(index: Int): Int {
        val parameterTypes = this.parameterTypes
        val mapping = IntArray(parameterTypes.size).also { mapping ->
            var nextSlot = 0
            for (i in 0 until parameterTypes.size) {
                mapping[i] = nextSlot
                nextSlot += (parameterTypes[i]?.size) ?: 0
            }
        }
        return mapping[index]
    }

    override fun toString() = "${this.owner.internalName}.${this.name}${this.desc} (${this.isStatic})"

    override fun equals(other: Any?) =
        if (other is Method)
            other.owner == this.owner &&
                other.name == this.name &&
                other.desc == this.desc
        else super.equals(other)

    override fun hashCode() = Objects.hash(this.owner, this.name, this.desc)
}
