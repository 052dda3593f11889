/*
 * Exercises the notes screen against the data the harness's server holds. It covers a logged-in
 * user's first page, paging in further rows when the list is scrolled to its end, and deleting a
 * row through the adapter's button. It also covers a note added on the server between two visits,
 * and the redirect when no one is logged in. Each test starts the screen, waits for notesList to
 * be filled by the asynchronous reply, then checks that list, the cache table and the visible
 * views.
 */
package br.renlevex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;

import br.renlevex.net.api.CacheDatabase;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class NotesTest extends AppHarness {

    @Test
    public void notesPageInOnScrollAndARowIsDeleted() throws Exception {
        logIn("ali", "1234");
        NotesActivity screen = start(NotesActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listnotes);
        waitUntil(() -> screen.notesList != null);
        assertEquals("الاشعارات", screen.getTitle().toString());
        assertEquals("307", screen.notesList.get(0).get("notes_id"));

        // The test relies on scrolling to the last row to load the next page; six rows are then
        // expected, ending at id 301.
        list.setSelection(screen.notesList.size() - 1);
        waitUntil(() -> screen.notesList.size() == 6);
        settle();
        assertEquals(6, screen.notesList.size());
        assertEquals("301", screen.notesList.get(5).get("notes_id"));
        // Once the last page is in, the load-more text is expected to be hidden.
        assertEquals(View.GONE, screen.loadMoreText.getVisibility());
        CacheDatabase cache = new CacheDatabase(app);
        // The notes cache table is expected to hold the same six rows the screen shows.
        assertEquals(6, cache.countRows(cache.notesTable));
        // The list object is kept so that, after one more loadmore request with nothing left to
        // fetch, the test can check that lastId stays 301 and that the very same list instance is
        // still in place.
        Object shown = screen.notesList;
        screen.loadNotes("loadmore");
        settle();
        assertEquals("301", screen.lastId);
        assertSame(shown, screen.notesList);

        // Row 1 holds id 306 (the rows are 307, 306, 305, 303, 302, 301); after its delete button
        // is clicked, selectedPosition is expected to be the string "1" and the list to run 307
        // then 305.
        View row = screen.notesAdapter.getView(1, null, list);
        row.findViewById(R.id.btndeletenote).performClick();
        waitUntil(() -> screen.notesList.size() == 5);
        assertEquals("1", NotesActivity.selectedPosition);
        assertEquals("307", screen.notesList.get(0).get("notes_id"));
        assertEquals("305", screen.notesList.get(1).get("notes_id"));

        row = screen.notesAdapter.getView(0, null, list);
        // The id is changed after the row view is built, so the click is expected to ask to delete
        // 306, which is already gone, and the server's error text must appear.
        screen.notesList.get(0).put("notes_id", "306");
        row.findViewById(R.id.btndeletenote).performClick();
        waitUntil(() -> screen.errorText.getVisibility() == View.VISIBLE);
        assertEquals("الاشعار غير موجود", screen.errorText.getText().toString());
    }

    @Test
    public void aNoteThatArrivesLaterIsListedOnce() throws Exception {
        logIn("ali", "1234");
        NotesActivity first = start(NotesActivity.class);
        waitUntil(() -> first.notesList != null);
        ((ListView) first.findViewById(R.id.listnotes)).setSelection(4);
        waitUntil(() -> first.notesList.size() == 6);
        // Note 308 is added to the server store only after the first screen has paged through all
        // six rows, so those six are already cached when the second visit starts.
        server.store.getJSONArray("notes").put(new JSONObject().put("notes_id", "308").put("client_id", "101")
                .put("notes_title", "ايداع").put("notes_text", "تم ايداع 1000 ريال").put("notes_date", "2026-12-18"));

        NotesActivity again = start(NotesActivity.class);
        waitUntil(() -> again.notesList != null);
        ListView list = (ListView) again.findViewById(R.id.listnotes);
        // The second screen is scrolled to its end twice; the expected order has 308 once at the
        // top, followed by the six earlier rows, with none repeated between the cache and the
        // server.
        list.setSelection(again.notesList.size() - 1);
        waitUntil(() -> again.notesList.size() > 5);
        list.setSelection(again.notesList.size() - 1);
        settle();
        StringBuilder ids = new StringBuilder();
        for (HashMap<String, String> note : again.notesList) {
            ids.append(note.get("notes_id")).append(' ');
        }
        assertEquals("308 307 306 305 303 302 301 ", ids.toString());
    }

    @Test
    public void loggedOutUserIsSentToLogin() {
        // With no login, LoginActivity is expected to be started, and notesList is never filled.
        NotesActivity screen = start(NotesActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(null, screen.notesList);
    }
}
