/*
 * Checks the account confirmation screen, NumberDevice, and the push-message service. The first
 * test opens the home screen so the confirm numbers get stored. It then checks that the device id
 * copied to the clipboard equals the device_number the server received. The second test feeds a
 * message straight to MyFirebaseMessagingService and inspects the notification it posts.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeviceAndPushTest extends AppHarness {

    @Test
    public void confirmationTextListsThePlacesAndCopiesTheDeviceIdThatRequestsCarry() throws Exception {
        logIn("ali", "1234");
        MainActivity main = start(MainActivity.class);
        // The home screen's start requests store the confirm numbers that NumberDevice lists, so
        // they must finish before it opens.
        settle();
        NumberDevice screen = start(NumberDevice.class);
        assertEquals("تأكيد الحساب", screen.getTitle().toString());
        assertTrue(screen.phoneNumberText.getText().toString().endsWith("الى رقم من الارقام التالية: 777100200 - 733300400"));

        screen.copyNumberDevice(null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals("356938035643809", copied);
        // The copied id must match the device_number that requests carried to the server.
        assertEquals(copied, server.received.get("device_number"));
        assertEquals("تم النسخ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensNotes() {
        Bundle data = new Bundle();
        data.putString("title", "ايداع");
        data.putString("message", "تم ايداع 1000 ريال");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("ايداع", shadowOf(notification).getContentTitle().toString());
        assertEquals("تم ايداع 1000 ريال", shadowOf(notification).getContentText().toString());
        // The notification's content intent is read back to check that tapping it opens the notes
        // screen.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotesActivity.class.getName(), opens.getComponent().getClassName());
    }
}
