// Stand-in for the Flutter engine's method-channel types: the engine is a host program that is not part of this app.
package io.flutter.plugin.common;

/** Holder of the engine's call-result type. */
public class MethodChannel {

    /** The engine's call-result type; the app only names it as a parameter type. */
    public interface Result {
    }
}
