/*
 * Supplies the platform random source as the calling thread's ThreadLocalRandom instance.
 */
package app.random

import platform.PlatformRandom
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : PlatformRandom() {
  override fun delegate(): Random {
    return ThreadLocalRandom.current()
  }
}
