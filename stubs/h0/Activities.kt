/*
 * Stand-in for the activity base classes that the vault code names under short names: both are
 * the activity type that MainActivity is, the Flutter embedding's FlutterActivity.
 */
package h0

typealias y = io.flutter.embedding.android.FlutterActivity
typealias ActivityHolder = io.flutter.embedding.android.FlutterActivity
