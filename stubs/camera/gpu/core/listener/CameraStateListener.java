// Stand-in for the maker's GPU camera library (camera state listener): outside code not part of this app.
package camera.gpu.core.listener;

/** Hears taps on the camera view and the flash support of the opened camera. */
public interface CameraStateListener {
    void onSingleTap();

    void onGetFlashSupport(boolean supported);

    void onLongPress();
}
