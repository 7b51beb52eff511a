/*
 * Stand-in for the camera library's capability kinds (camera.Capability): the four that
 * NetworkQueryCallable maps to indices, in its order.
 */
package camera

enum class Capability { DYNAMIC_RANGE, FPS_RANGE, VIDEO_STABILIZATION, IMAGE_FORMAT }
