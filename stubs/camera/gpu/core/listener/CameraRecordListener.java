// Stand-in for the maker's GPU camera library (recording listener): outside code not part of this app.
package camera.gpu.core.listener;

/** Hears the course of a recording. */
public interface CameraRecordListener {
    void onVideoFileReady();

    void onRecording(int seconds);

    void onError(Exception e);

    void onFileSizeLimit();

    void onRecordComplete();

    void onRecordStart();
}
