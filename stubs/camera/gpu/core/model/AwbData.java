// Stand-in for the maker's GPU camera library (white-balance mode): outside code not part of this app.
package camera.gpu.core.model;

/** A white-balance mode: its name and its camera2 CONTROL_AWB_MODE value. */
public class AwbData {

    private final String name;
    private final int awbMode;

    public AwbData(String name, int awbMode) {
        this.name = name;
        this.awbMode = awbMode;
    }

    public String getName() {
        return name;
    }

    public int getAwbMode() {
        return awbMode;
    }
}
