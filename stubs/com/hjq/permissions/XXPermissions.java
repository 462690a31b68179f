// Stand-in for XXPermissions (com.github.getActivity:XXPermissions, not served): a request runs in a headless
// fragment, through Activity.requestPermissions or, for overlay and battery optimisation, the system settings screen,
// then reports which permissions are granted.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

public final class XXPermissions {
    private final Context context;
    private final List<IPermission> permissions = new ArrayList<>();

    private XXPermissions(Context context) { this.context = context; }

    public static XXPermissions with(Context context) { return new XXPermissions(context); }

    public static boolean isGrantedPermission(Context context, IPermission permission) {
        return permission.isGrantedPermission(context);
    }

    public XXPermissions permissions(List<IPermission> list) {
        permissions.addAll(list);
        return this;
    }

    public void request(OnPermissionCallback callback) {
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        PermissionFragment f = new PermissionFragment();
        f.permissions = permissions;
        f.callback = callback;
        ((Activity) c).getFragmentManager().beginTransaction().add(f, null).commitAllowingStateLoss();
    }

    public static class PermissionFragment extends Fragment {
        List<IPermission> permissions;
        OnPermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            List<String> names = new ArrayList<>();
            String action = null;
            for (IPermission p : permissions) {
                if (p.isGrantedPermission(getActivity())) continue;
                String n = p.getPermissionName();
                if (n.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION;
                else if (n.equals(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
                else names.add(n);
            }
            // Only one settings screen opens here, for the last special permission found, and
            // while it does, the ordinary permissions in names are not asked for before done
            // reports. XXPermissions asks for every requested permission in turn.
            if (action != null) startActivityForResult(new Intent(action, Uri.parse("package:" + getActivity().getPackageName())), 1);
            else if (!names.isEmpty()) requestPermissions(names.toArray(new String[0]), 1);
            else done();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] grantResults) { done(); }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) { done(); }

        private void done() {
            List<IPermission> granted = new ArrayList<>(), denied = new ArrayList<>();
            for (IPermission p : permissions) (p.isGrantedPermission(getActivity()) ? granted : denied).add(p);
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            callback.onResult(granted, denied);
        }
    }
}
