/*
 * Checks that the LeanCloud SDK, set up through InitUtil by Backend.start, works against the local
 * server for the calls the app makes. These are saving and querying objects, phone login by SMS
 * code, and cloud functions. SDK callbacks are bridged into AtomicReferences through
 * ObserverBuilder, and Backend.await runs the main looper until those references are filled.
 */
package com.daltatro.xiami.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.LogInCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.leancloud.sms.LCSMS;
import cn.leancloud.sms.LCSMSOption;
import io.reactivex.Observer;
import standin.leancloud.LeanCloudServer;

/** The app's LeanCloud data through InitUtil, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InitUtilTest {

    @Test
    public void savedObjectIsFoundByTheAppsKindOfQuery() throws Exception {
        Backend.start();
        LCObject order = new LCObject("agent_order");
        order.put("user_id", "u1");
        order.put("money", 12.5);
        // Backend.result waits for the save, so both rows exist before the query runs.
        Backend.result(order.saveInBackground());
        LCObject other = new LCObject("agent_order");
        other.put("user_id", "u1");
        other.put("money", 1);
        Backend.result(other.saveInBackground());

        LCQuery<LCObject> query = new LCQuery<>("agent_order");
        query.whereEqualTo("user_id", "u1");
        // The money filter drops the order worth 1 and keeps only the one worth 12.5.
        query.whereGreaterThan("money", 5);
        query.orderByDescending("createdAt");
        AtomicReference<List<LCObject>> found = new AtomicReference<>();
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                found.set(list);
            }
        }));
        Backend.await(() -> found.get() != null);
        assertEquals(1, found.get().size());
        // A zero delta means the stored number must come back exactly.
        assertEquals(12.5, found.get().get(0).getDouble("money"), 0);
    }

    @Test
    public void phoneUserLogsInWithTheIssuedSmsCode() throws Exception {
        LeanCloudServer server = Backend.start();
        Backend.result(LCSMS.requestSMSCodeInBackground("13800000001", new LCSMSOption()));
        // Reads the code the server issued for this number, as the user would from the SMS.
        String code = server.smsCode("13800000001");
        assertNotNull(code);
        AtomicReference<LCUser> user = new AtomicReference<>();
        LCUser.signUpOrLoginByMobilePhoneInBackground("13800000001", code).subscribe(ObserverBuilder.buildSingleObserver(new LogInCallback<LCUser>() {
            @Override
            public void done(LCUser u, LCException e) {
                user.set(u);
            }
        }));
        Backend.await(() -> user.get() != null);
        // The login makes the user current; logOut then clears it.
        assertEquals("13800000001", LCUser.getCurrentUser().getMobilePhoneNumber());
        LCUser.logOut();
        assertNull(LCUser.getCurrentUser());
    }

    @Test
    public void cloudFunctionAnswersOnlyWhenRegistered() throws Exception {
        LeanCloudServer server = Backend.start();
        server.function("get_short_url", p -> "https://s.app.example/" + p.getString("url").length());
        Map<String, Object> param = new HashMap<>();
        param.put("url", "https://item.example/1");
        AtomicReference<Object> answer = new AtomicReference<>();
        AtomicReference<LCException> error = new AtomicReference<>();
        LCCloud.<String>callFunctionInBackground("get_short_url", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                answer.set(s);
            }
        }));
        // The raw Observer cast lets an Object-typed callback subscribe to the untyped call.
        LCCloud.callFunctionInBackground("no_such_function", param).subscribe((Observer) ObserverBuilder.buildSingleObserver(new FunctionCallback<Object>() {
            @Override
            public void done(Object o, LCException e) {
                error.set(e);
            }
        }));
        // Both calls run at once; the wait ends only when both the answer and the error have
        // arrived.
        Backend.await(() -> answer.get() != null && error.get() != null);
        assertEquals("https://s.app.example/22", answer.get());
        // An unregistered function gives an error with code 1 instead of an answer.
        assertEquals(1, error.get().getCode());
    }
}
