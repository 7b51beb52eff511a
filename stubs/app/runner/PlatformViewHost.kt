/*
 * Stand-in for the platform view host of the Flutter embedding: the views it shows, by view id.
 */
package app.runner

interface PlatformViewHost {
    val platformViews: MutableMap<Int, Any>
}
