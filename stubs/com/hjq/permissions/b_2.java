// Stand-in for the XXPermissions library's callback under its other name: outside code not part of this app.
package com.hjq.permissions;

/** The same callback as OnPermissionCallback. */
public interface b_2 extends OnPermissionCallback {
}
