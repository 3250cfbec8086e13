// Stand-in for the maker's GPU camera library (camera device callback): outside code not part of this app.
package camera.gpu.core.callback;

import android.hardware.camera2.CameraDevice;
import android.util.Log;

/** Hears the camera device opening, failing and going away; subclasses override what they need. */
public class CameraDeviceCallback {

    public void onOpened(CameraDevice camera) {
        Log.d("CameraDeviceCallback", "onOpened");
    }

    public void onError(CameraDevice camera, int error) {
        Log.d("CameraDeviceCallback", "onError: " + error);
    }

    public void onDisconnected(CameraDevice camera) {
        Log.d("CameraDeviceCallback", "onDisconnected");
    }
}
