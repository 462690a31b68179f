/*
 * Callback that LocationJsBridge fires when page script asks to scan a QR code.
 */
package com.daltatro.xiami.view.tuanyou;

public interface OnStartScanQrListener {
    void onStartScan();
}
