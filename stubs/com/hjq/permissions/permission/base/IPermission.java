// Stand-in for XXPermissions' IPermission (com.github.getActivity:XXPermissions, not served).
package com.hjq.permissions.permission.base;

import android.content.Context;

public interface IPermission {
    String getPermissionName();

    boolean isGrantedPermission(Context context);
}
