package com.daltatro.xiami.widget.touchhelper;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service the user switches on in system settings; the work is done by
 * TouchHelperServiceImpl, created once the service is connected.
 */
public class TouchHelperService extends AccessibilityService {
    private TouchHelperServiceImpl serviceImpl;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        serviceImpl = new TouchHelperServiceImpl(this);
        serviceImpl.onServiceConnected();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (serviceImpl != null) {
            serviceImpl.onAccessibilityEvent(event);
        }
    }

    @Override
    public void onInterrupt() {
        if (serviceImpl != null) {
            serviceImpl.onInterrupt();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (serviceImpl != null) {
            serviceImpl.onUnbind(intent);
            serviceImpl = null;
        }
        return super.onUnbind(intent);
    }
}
