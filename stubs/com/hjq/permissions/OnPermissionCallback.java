// Stand-in for the XXPermissions library's callback: outside code not part of this app.
package com.hjq.permissions;

import java.util.List;

/** Answer of a permission request. */
public interface OnPermissionCallback {

    /** Some permissions were denied; neverAskAgain when the system will not ask again. */
    void onDenied(List<String> denied, boolean neverAskAgain);

    /** Some permissions were granted; all when every asked one was. */
    void onGranted(List<String> granted, boolean all);
}
