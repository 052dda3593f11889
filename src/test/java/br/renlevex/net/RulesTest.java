/*
 * Checks CacheDatabase's cursor and update rules directly, then drives the screens through four
 * cases. These are a lost network, a saved token that no longer matches the session, a stopped
 * server, and a session reply carrying no data. Each case asserts the message a screen shows, or
 * the redirect to login.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;

import br.renlevex.net.api.CacheDatabase;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the screens rest on: the cache, the token, and the error and session replies. */
public class RulesTest extends AppHarness {
    /**
     * The text every screen is expected to show when a reply can't be read; here it is provoked by
     * stopping the server.
     */
    private static final String READ_ERROR = "خطأ اثناء قراءة البيانات";

    /**
     * Builds a cache row with only the two columns that ids reads back: id and text.
     */
    private static HashMap<String, String> note(String id, String text) {
        HashMap<String, String> row = new HashMap<String, String>();
        row.put("notes_id", id);
        row.put("notes_text", text);
        return row;
    }

    /**
     * Flattens a cached reply's data array into id-and-text pairs, so "30a20B" means id 30 with
     * text a, then id 20 with text B; an empty array gives "".
     */
    private static String ids(String reply) throws Exception {
        JSONArray data = new JSONObject(reply).getJSONArray("data");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            ids.append(data.getJSONObject(i).getString("notes_id")).append(data.getJSONObject(i).getString("notes_text"));
        }
        return ids.toString();
    }

    @Test
    public void cacheHonoursTheIdAndLastIdCursorsAndUpdatesInPlace() throws Exception {
        CacheDatabase cache = new CacheDatabase(app);
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        rows.add(note("30", "a"));
        rows.add(note("20", "b"));
        rows.add(note("10", "c"));
        cache.insertRows(cache.notesTable, rows);
        rows.clear();
        rows.add(note("20", "B"));
        // Inserting id 20 again with text B is expected to replace that row in place: the order
        // stays 30, 20, 10 and the row count stays 3.
        cache.insertRows(cache.notesTable, rows);

        HashMap<String, String> params = new HashMap<String, String>();
        // With no cursor set, all rows come back in descending id order.
        assertEquals("30a20B10c", ids(cache.getCachedData(cache.notesTable, params)));
        // lastid works as an exclusive upper bound: 30 returns the rows below it, and 10 leaves
        // none.
        params.put("lastid", "30");
        assertEquals("20B10c", ids(cache.getCachedData(cache.notesTable, params)));
        params.put("lastid", "10");
        assertEquals("", ids(cache.getCachedData(cache.notesTable, params)));
        // With both set, id wins over lastid: only the row with id 10 is returned, although lastid
        // 10 alone gives nothing.
        params.put("id", "10");
        assertEquals("10c", ids(cache.getCachedData(cache.notesTable, params)));
        assertEquals(3, cache.countRows(cache.notesTable));
        // No row was ever written to the saba table, and it is expected not to exist.
        assertFalse(cache.hasTable(cache.sabaTable));
    }

    @Test
    public void offlineHomeIsServedFromTheCache() throws Exception {
        logIn("ali", "1234");
        MainActivity first = start(MainActivity.class);
        waitUntil(() -> ((GridView) first.findViewById(R.id.gridview)).getAdapter() != null);
        // The first, online visit fills the cache. With no active network, the second
        // MainActivity's grid is expected to come from that cache, with five items and the error
        // hidden.
        settle();

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = start(MainActivity.class);
        GridView grid = (GridView) offline.findViewById(R.id.gridview);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(View.GONE, offline.errorNotes.getVisibility());
    }

    @Test
    public void aTokenThatDoesNotMatchTheSessionIsRefused() throws Exception {
        logIn("ali", "1234");
        HashMap<String, String> user = NetUtils.getUserData(app);
        // The login is saved again with every field from the real session except the token, which
        // is replaced. The server is expected to refuse the request with the session message in
        // the balance input and to leave the balance text empty.
        NetUtils.saveLogin(app, user.get("client_id"), user.get("client_name"), user.get("path_img"), user.get("session"), "0", "forged");
        TransferActivity screen = start(TransferActivity.class);
        waitUntil(() -> screen.balanceInput.getText().length() > 0);
        assertEquals("انتهت الجلسة، قم بالدخول مرة اخرى", screen.balanceInput.getText().toString());
        assertEquals("", screen.balanceText.getText().toString());
    }

    @Test
    public void anUnreachableServerIsAReadErrorOnEachScreen() throws Exception {
        logIn("ali", "1234");
        // The server is stopped before any screen opens, so each screen's requests fail. The
        // report screen is asked for its report explicitly, and after the wait, settle lets the
        // remaining screens' failures arrive.
        server.stop();
        MainActivity main = start(MainActivity.class);
        TransferActivity transfer = start(TransferActivity.class);
        TelActivity tel = start(TelActivity.class);
        SabaActivity saba = start(SabaActivity.class);
        ServiceActivity service = start(ServiceActivity.class);
        NotesActivity notes = start(NotesActivity.class);
        ReportActivity report = start(ReportActivity.class);
        report.getReport(null);
        waitUntil(() -> report.errorView.getVisibility() == View.VISIBLE && notes.errorText.getVisibility() == View.VISIBLE);
        settle();

        assertEquals(READ_ERROR, main.errorNotes.getText().toString());
        assertEquals(READ_ERROR, transfer.resultText.getText().toString());
        assertEquals(READ_ERROR, tel.resultText.getText().toString());
        assertEquals(READ_ERROR, saba.resultView.getText().toString());
        assertEquals(READ_ERROR, service.errorText.getText().toString());
        assertEquals(READ_ERROR, notes.errorText.getText().toString());
        assertEquals(READ_ERROR, report.errorView.getText().toString());
    }

    @Test
    public void aSessionAnswerWithoutDataLogsOut() throws Exception {
        logIn("ali", "1234");
        MainActivity main = start(MainActivity.class);
        settle();
        // Takes the start left by opening MainActivity off the queue, so the check below reads the
        // start caused by the getsession reply.
        nextStarted();
        // A getsession request with empty params is expected to get a reply without data, which
        // logs the user out and opens LoginActivity.
        new RequestTask(main, new HashMap<String, String>(), null, null, "getsession").execute(NetUtils.buildRequest("android/getSession", "POST"));
        waitUntil(() -> !NetUtils.isLoggedIn(app));
        assertFalse(NetUtils.isLoggedIn(app));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
