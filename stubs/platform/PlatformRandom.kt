/*
 * Stand-in for the Kotlin standard library's platform random base (platform.PlatformRandom): a
 * kotlin.random.Random whose draws hand on to the java.util.Random that delegate() gives.
 */
package platform

abstract class PlatformRandom : kotlin.random.Random() {
    abstract fun delegate(): java.util.Random

    /** The upper [bitCount] bits of one 32-bit draw; 0 bits give 0. */
    override fun nextBits(bitCount: Int): Int = delegate().nextInt().ushr(32 - bitCount) and (-bitCount shr 31)

    override fun nextInt(): Int = delegate().nextInt()

    override fun nextInt(until: Int): Int = delegate().nextInt(until)

    override fun nextLong(): Long = delegate().nextLong()

    override fun nextDouble(): Double = delegate().nextDouble()
}
