/*
 * Decline-button handler for the permission dialog; it keeps no reference, and its click runs no
 * code.
 */
package com.daltatro.xiami.view.login;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    DismissClickListener(PermissionAdCallback permissionAdCallback) {

    }

    @Override
    public void onClick(View view) {
    }
}
