// Stand-in for Mob SecVerify's VerifyCallback (not served).
package com.mob.secverify;

import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.VerifyResult;

public interface VerifyCallback {
    void onComplete(VerifyResult result);

    void onFailure(VerifyException e);

    void onOtherLogin();

    void onUserCanceled();
}
