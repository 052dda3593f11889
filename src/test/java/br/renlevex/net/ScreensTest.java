/*
 * Sends RequestTask requests directly, each with a chosen action name, and checks where the reply
 * lands. Destinations are the static views of the register, profile, detail, operation and chat
 * screens, a resultHandler set by the caller, system notifications, and the operations adapter.
 * Several tests first seed CacheDatabase rows or cut the network, so replies come from the cache
 * or take the offline path.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import br.renlevex.net.api.CacheDatabase;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/** Replies that RequestTask routes into the screens it reaches through their statics. */
public class ScreensTest extends AppHarness {

    /**
     * Runs a RequestTask whose action name selects where the reply goes, posting to the given
     * method with no button attached.
     */
    private static RequestTask send(Context context, String action, String method, HashMap<String, String> params) {
        RequestTask task = new RequestTask(context, params, null, null, action);
        task.execute(NetUtils.buildRequest(method, "POST"));
        return task;
    }

    /**
     * Writes one row into the named table from alternating key and value arguments, so ("a", "1",
     * "b", "2") gives {a=1, b=2}; the arguments must come in pairs.
     */
    private void cache(String table, String... keyValues) {
        HashMap<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put(keyValues[i], keyValues[i + 1]);
        }
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        rows.add(row);
        CacheDatabase cache = new CacheDatabase(app);
        cache.insertRows(table, rows);
        cache.close();
    }

    /**
     * Request parameters for item 503 with the isopsdata flag, matching the row the detail test
     * writes to the operations table.
     */
    private static HashMap<String, String> itemRequest() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isopsdata", "1");
        params.put("id", "503");
        return params;
    }

    @Test
    public void registerAndProfileRepliesLandInTheirLabels() throws Exception {
        registerActivity register = start(registerActivity.class);
        Button button = new Button(register);
        // The register reply is expected in the static resultLabel, and the button passed in is
        // expected to show the register caption again afterwards.
        new RequestTask(register, new HashMap<String, String>(), null, button, "register").execute(NetUtils.buildRequest("android/register", "POST"));
        waitUntil(() -> registerActivity.resultLabel.getText().length() > 0);
        assertEquals("انتهت الجلسة، قم بالدخول مرة اخرى", registerActivity.resultLabel.getText().toString());
        assertEquals("تسجيل", button.getText().toString());

        logIn("ali", "1234");
        EditProfile profile = start(EditProfile.class);
        // Both methods are unknown to the server, so each reply is expected to carry the
        // unknown-request text with its method appended; the two replies land in separate labels.
        send(profile, "updateregister", "android/updateRegister", new HashMap<String, String>());
        send(profile, "updatepass", "android/updatePass", new HashMap<String, String>());
        waitUntil(() -> EditProfile.passwordResultView.getText().length() > 0 && EditProfile.resultView.getText().length() > 0);
        assertEquals("طلب غير معروف: android/updateRegister", EditProfile.resultView.getText().toString());
        assertEquals("طلب غير معروف: android/updatePass", EditProfile.passwordResultView.getText().toString());
    }

    @Test
    public void cachedItemFillsTheDetailAndOperationScreens() throws Exception {
        logIn("ali", "1234");
        // Item 503 is cached with three fields, and the detail content is expected to get as many
        // children.
        cache(new CacheDatabase(app).opsTable, "opitem_id", "503", "operation_name", "شدات ببجي", "opitem_amount", "3000");
        DetailActivity detail = start(DetailActivity.class);
        send(detail, "loaddetail", "android/getData", itemRequest());
        waitUntil(() -> DetailActivity.contentView.getVisibility() == View.VISIBLE);
        assertEquals(3, DetailActivity.contentView.getChildCount());
        assertEquals(View.GONE, DetailActivity.loadingView.getVisibility());

        // OperationActivity is started first because the getDataItem reply, although sent from the
        // detail screen, is expected on OperationActivity's statics.
        start(OperationActivity.class);
        send(detail, "getDataItem", "android/getData", itemRequest());
        waitUntil(() -> OperationActivity.contentView.getVisibility() == View.VISIBLE);
        assertEquals("3000", OperationActivity.currentItem.get("opitem_amount"));
        assertEquals(3, OperationActivity.contentView.getChildCount());
        assertEquals(View.GONE, OperationActivity.loadingView.getVisibility());
    }

    @Test
    public void offlineSubmitShowsTheMessageAndHandsTheReplyOn() throws Exception {
        // With no active network, the addeditop request is expected to put the offline message in
        // resultView, hide the loader and call the resultHandler twice.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        OperationActivity screen = start(OperationActivity.class);
        ArrayList<String> handed = new ArrayList<String>();
        RequestTask task = new RequestTask(screen, new HashMap<String, String>(), null, null, "addeditop");
        task.resultHandler = (result, type, args) -> handed.add(type);
        task.execute(NetUtils.buildRequest("android/addEditOp", "POST"));
        waitUntil(() -> handed.size() == 2);
        assertEquals("يجب الاتصال بالانترنت", OperationActivity.resultView.getText().toString());
        assertEquals(View.GONE, OperationActivity.loadingView.getVisibility());
    }

    @Test
    public void messageRequestsDriveTheChatViews() throws Exception {
        logIn("ali", "1234");
        ChatActivity chat = start(ChatActivity.class);
        ArrayList<String> handed = new ArrayList<String>();
        RequestTask load = new RequestTask(chat, new HashMap<String, String>(), null, null, "getmsgs");
        load.resultHandler = (result, type, args) -> handed.add(type);
        load.execute(NetUtils.buildRequest("android/getMsgs", "POST"));
        // These are checked right after execute, before any reply: the loader is shown and the
        // empty view hidden while getmsgs is in flight, just as the send button is disabled while
        // sendmsg runs.
        assertEquals(View.VISIBLE, ChatActivity.loadingView.getVisibility());
        assertEquals(View.GONE, ChatActivity.emptyView.getVisibility());
        RequestTask sendMessage = new RequestTask(chat, new HashMap<String, String>(), null, null, "sendmsg");
        sendMessage.resultHandler = (result, type, args) -> handed.add(type);
        sendMessage.execute(NetUtils.buildRequest("android/sendMsg", "POST"));
        assertFalse(ChatActivity.sendButton.isEnabled());
        waitUntil(() -> handed.size() == 2);
        // The handler is expected to receive both action types, in the order they were sent.
        assertEquals("[getmsgs, sendmsg]", handed.toString());
    }

    @Test
    public void notificationRepliesBecomeNotifications() throws Exception {
        // The requests below are sent with the application rather than a screen as their context,
        // and the static appContext is set before their replies arrive.
        MainActivity.appContext = app;
        cache("notemsg", "notes_id", "1", "notes_title", "اشعار", "notes_text", "نص الاشعار");
        cache("notisops", "opitem_id", "1", "operation_name", "شدات ببجي", "opitem_state", "منفذة");
        // Both tables are seeded and the network is cut, so each notification request is expected
        // to be answered from the cache and to raise one notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(app, "notemsg", "android/noteMsg", new HashMap<String, String>());
        send(app, "notisops", "android/notisOps", new HashMap<String, String>());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(manager).size() == 2);
        assertEquals(2, shadowOf(manager).size());
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            String opens = shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName();
            String title = shadowOf(notification).getContentTitle().toString();
            // The two notifications are told apart by title: the note opens NotesActivity, and the
            // operation opens OpsActivity.
            assertEquals(title.equals("اشعار") ? ".NotesActivity" : ".OpsActivity", opens);
        }
    }

    @Test
    public void operationsListDropsADeletedRow() throws Exception {
        logIn("ali", "1234");
        OpsActivity ops = start(OpsActivity.class);
        // opsAdapter is static, so the test waits for it to be set and settles until the first
        // page is in, with 507 at the top.
        waitUntil(() -> OpsActivity.opsAdapter != null);
        settle();
        assertEquals("507", OpsActivity.opsAdapter.getItem(0).get("opitem_id"));
        ListView list = (ListView) ops.findViewById(R.id.listops);
        assertEquals(OpsActivity.opsAdapter, list.getAdapter());
        int before = OpsActivity.opsAdapter.getCount();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("opitem_id", "506");
        params.put("position_del", "1");
        // Deleting 506 at position 1 is expected to drop exactly one adapter row, leaving 505 at
        // position 1.
        send(ops, "deleteitem", "android/deleteItem", params);
        waitUntil(() -> OpsActivity.opsAdapter.getCount() == before - 1);
        assertEquals(before - 1, OpsActivity.opsAdapter.getCount());
        assertEquals("505", OpsActivity.opsAdapter.getItem(1).get("opitem_id"));
    }
}
