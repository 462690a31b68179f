/*
 * Accept-button handler of the permission dialog: it reaches GetCash back through the callback
 * chain and calls Tools.openKefu with the tag app_getcash.
 */
package com.daltatro.xiami.view.login;

import android.view.View;

import com.daltatro.xiami.utils.Tools;

class ContactServiceListener implements View.OnClickListener {
    final PermissionAdCallback permissionAdCallback;


    ContactServiceListener(PermissionAdCallback permissionAdCallback) {
        this.permissionAdCallback = permissionAdCallback;
    }

    @Override
    public void onClick(View view) {
        Tools.getInstance().openKefu(permissionAdCallback.lastOrderCallback.bindCheckCallback.submitListener.cashActivity, "app_getcash");
    }
}
