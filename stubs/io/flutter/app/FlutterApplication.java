// Stand-in for the Flutter engine's application class: the engine is a host program that is not part of this app.
package io.flutter.app;

import android.app.Application;

/** Plain application base class; the engine's start-up work is not part of this app. */
public class FlutterApplication extends Application {
}
