/*
 * Stand-in for the camera library's feature type, which NetworkQueryCallable names without an
 * import (so under its own package): a feature reports the capability it configures.
 */
package net

import camera.Capability

interface Feature {
    fun type(): Capability
}
