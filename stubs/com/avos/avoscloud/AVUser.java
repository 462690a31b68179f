// Stand-in for the old LeanCloud SDK's com.avos.avoscloud.AVUser: wraps a cn.leancloud LCUser and
// hands each call on to it; callbacks run on the main thread.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

import cn.leancloud.LCUser;

public class AVUser extends AVObject {
    public AVUser() {
        super(new LCUser());
    }

    AVUser(LCUser u) {
        super(u);
    }

    private LCUser u() {
        return (LCUser) o;
    }

    public static AVUser getCurrentUser() {
        LCUser u = LCUser.currentUser();
        // Each call wraps the current LCUser in a new AVUser, unlike the old SDK, which kept one
        // current-user object, so == between two results fails and keys put through one wrapper
        // are not in another's parcel.
        return u == null ? null : new AVUser(u);
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<>(LCUser.getQuery());
    }

    public static void logInInBackground(String username, String password, LogInCallback<AVUser> cb) {
        call(LCUser.logIn(username, password).map(AVUser::new), cb::done);
    }

    public static void loginWithAuthData(AVThirdPartyUserAuth auth, LogInCallback<AVUser> cb) {
        Map<String, Object> m = new HashMap<>();
        m.put("weibo".equals(auth.snsType) ? "uid" : "openid", auth.userId);
        m.put("access_token", auth.accessToken);
        m.put("expires_at", auth.expiredAt);
        call(LCUser.loginWithAuthData(m, auth.snsType).map(AVUser::new), cb::done);
    }

    public void signUpInBackground(SignUpCallback cb) {
        call(u().signUpInBackground().doOnNext(x -> LCUser.changeCurrentUser(x, true)), (v, e) -> cb.done(e));
    }

    public void setUsername(String s) { u().setUsername(s); }
    public void setPassword(String s) { u().setPassword(s); }
    public void setMobilePhoneNumber(String s) { u().setMobilePhoneNumber(s); }
    public boolean isAnonymous() { return u().isAnonymous(); }

    public AVObject fetch() throws AVException {
        try {
            u().fetchInBackground().blockingFirst();
        } catch (RuntimeException e) {
            throw AVException.of(e.getCause() != null ? e.getCause() : e);
        }
        return this;
    }

    public static class AVThirdPartyUserAuth {
        final String accessToken, expiredAt, snsType, userId;

        public AVThirdPartyUserAuth(String accessToken, String expiredAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expiredAt = expiredAt;
            this.snsType = snsType;
            this.userId = userId;
        }
    }
}
