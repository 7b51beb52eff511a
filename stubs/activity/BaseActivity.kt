/*
 * Stand-in for the activity base class that NetworkQueryCallable names: the activity type that
 * MainActivity is, the Flutter embedding's FlutterActivity.
 */
package activity

typealias BaseActivity = io.flutter.embedding.android.FlutterActivity
