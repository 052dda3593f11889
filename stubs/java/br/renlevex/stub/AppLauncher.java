package br.renlevex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.renlevex.net.LoginActivity;
import br.renlevex.net.MainActivity;
import br.renlevex.net.R;
import br.renlevex.net.api.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start: Robolectric stands in for the phone. It starts the stand-in server,
 * points the app at it, grants the permissions as a user would, launches MainActivity and prints the
 * title and visible texts of each screen that comes up. With -Dlogin and -Dpassword it also logs in
 * through the login screen. Run by the README's start command; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        PaymentServer server = new PaymentServer();
        NetUtils.baseUrl = server.url();
        NetUtils.nameLookupUrl = server.url() + "ajax.php?n=";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_CONTACTS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String login = System.getProperty("login", "");
        while (screen != null) {
            settle();
            if (!screen.isFinishing()) {
                print(screen);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null && screen instanceof LoginActivity && !login.isEmpty()) {
                ((EditText) screen.findViewById(R.id.clientlogin)).setText(login);
                ((EditText) screen.findViewById(R.id.clientpass)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.btnlogin).performClick();
                login = "";
                settle();
                next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    print(screen);
                }
            }
            screen = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    /** Lets the requests in flight come back and their replies reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(Activity screen) throws InterruptedException {
        View drawer = screen.findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // The greeting and the menu are in the drawer: open it as a user would.
            ((DrawerLayout) drawer).openDrawer(Gravity.START, false);
            settle();
        }
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
