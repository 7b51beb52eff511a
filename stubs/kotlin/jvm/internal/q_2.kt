/*
 * Stand-in for Kotlin's object reference holder (Ref.ObjectRef under a short name): a lambda's
 * captured, reassignable value.
 */
package kotlin.jvm.internal

class q_2 {
    @JvmField
    var a: Any? = null
}
