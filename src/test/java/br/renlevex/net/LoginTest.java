/*
 * Covers LoginActivity from typing to result. A good login saves the user data and opens the home
 * screen. A wrong password or a missing network leaves the screen with a message and its button
 * back, and empty fields are refused with a dialog before anything is sent. A null telephony id
 * still logs in.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import br.renlevex.net.api.NetUtils;

import org.junit.Test;

public class LoginTest extends AppHarness {

    @Test
    public void loginOpensHomeAndKeepsTheSession() throws Exception {
        LoginActivity screen = submitLogin("ali", "1234");
        // The button label switches to the in-progress text as soon as the request is sent.
        assertEquals("جاري الدخول...", text(screen, R.id.btnlogin));
        // The screen finishes itself only after a successful login.
        waitUntil(screen::isFinishing);

        assertEquals("تم الدخول بنجاح", text(screen, R.id.lblresultlogin));
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", NetUtils.getUserData(app).get("client_id"));
        assertEquals("علي أحمد", NetUtils.getUserData(app).get("client_name"));
        assertTrue(NetUtils.isLoggedIn(app));
    }

    @Test
    public void aDeviceWithoutATelephonyIdStillLogsIn() throws Exception {
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setDeviceId(null);
        LoginActivity screen = submitLogin("ali", "1234");
        waitUntil(screen::isFinishing);

        // A null device id is sent as an empty device_number instead of stopping the login.
        assertEquals("", server.received.get("device_number"));
        assertTrue(NetUtils.isLoggedIn(app));
    }

    @Test
    public void wrongPasswordIsShownAndTheButtonComesBack() throws Exception {
        LoginActivity screen = submitLogin("ali", "9999");
        // The label returning to its idle text marks the end of a failed attempt.
        waitUntil(() -> text(screen, R.id.btnlogin).equals("دخول"));

        assertEquals("اسم الدخول او كلمة المرور غير صحيحة", text(screen, R.id.lblresultlogin));
        assertTrue(screen.findViewById(R.id.btnlogin).isEnabled());
        assertTrue(!NetUtils.isLoggedIn(app));
    }

    @Test
    public void emptyNameThenEmptyPasswordAreRefusedBeforeSending() {
        LoginActivity screen = start(LoginActivity.class);
        screen.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة اسم الدخول", dialogMessage());

        type(screen, R.id.clientlogin, "ali");
        screen.findViewById(R.id.btnlogin).performClick();
        assertEquals("من فضلك قم بكتابة كلمة المرور", dialogMessage());
        // The unchanged label shows that no request was started.
        assertEquals("دخول", text(screen, R.id.btnlogin));
    }

    @Test
    public void offlineLoginWithoutCacheShowsTheOfflineMessage() throws Exception {
        // With no active network and no cached login, the attempt ends with the offline message.
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        LoginActivity screen = submitLogin("ali", "1234");
        waitUntil(() -> text(screen, R.id.btnlogin).equals("دخول"));

        assertEquals("يجب الاتصال بالانترنت", text(screen, R.id.lblresultlogin));
    }
}
