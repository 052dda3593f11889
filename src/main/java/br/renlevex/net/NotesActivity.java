/*
 * Shows a paged list of notes fetched from the server and caches pages locally. onCreate binds the
 * views and calls loadNotes, which posts the client id, API key, lastid cursor and isserver flag
 * through a RequestTask that reports back to onResponse. onResponse turns the JSON rows into
 * string maps and passes them to showNotes when the cursor is empty or to appendNotes otherwise.
 * Both may cache the rows and install a scroll listener that calls loadNotes again. The lastId and
 * isServer fields carry paging state between these calls, and reloadNotes resets them.
 */
package br.renlevex.net;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.renlevex.net.api.ApiCallback;
import br.renlevex.net.api.CacheDatabase;
import br.renlevex.net.api.LoadMoreListener;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.NotesAdapter;
import br.renlevex.net.api.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesActivity extends AppCompatActivity implements ApiCallback {
    public ArrayList<HashMap<String, String>> notesList;
    public NotesAdapter notesAdapter;
    public ListView listNotes;
    private CacheDatabase cacheDatabase;
    /**
     * Static, so every instance shares it. onResponse parses it as the adapter index to remove
     * after a "deletenote" reply, and onCreate resets it to "0".
     */
    public static String selectedPosition = "0";
    /**
     * Sent as isserver. onCreate and reloadNotes set it to "1", and loadNotes puts it back to "0"
     * right after reading it, so only the first request after either one carries "1".
     */
    private String isServer = "0";
    public TextView loadMoreText, errorText, loadingText;
    private String[] callbackArgs;
    /**
     * lastId is the paging cursor: empty means the next reply replaces the list; otherwise it
     * holds the last received notes_id.
     */
    public String success = "", error = "", lastId = "";

    //获取消息
    public void loadNotes(String mode) {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", NetUtils.getUserData(this).get("client_id"));
        params.put("key", NetUtils.apiKey);
        params.put("load", "1");
        params.put("lastid", lastId);
        params.put("isserver", isServer);
        params.put("isnotedata", "1");
        isServer = "0";
        String[] url = NetUtils.buildRequest("android/getDataNotes", "POST");
        // The "getdatanotes" identifier comes back to onResponse and selects the branch that
        // parses rows.
        RequestTask req = new RequestTask(NotesActivity.this, params, null, null, "getdatanotes");
        // The "load" mode shows the full loading text, and any other mode shows the load-more
        // footer. onResponse hides both.
        if (mode.equals("load")) loadingText.setVisibility(View.VISIBLE);
        else loadMoreText.setVisibility(View.VISIBLE);
        req.resultHandler = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else req.execute(url);
    }

    @Override
//获取服务器返回结果
    public void onResponse(String result, String identifier, String... args) {
        callbackArgs = args;
        try {
            // Malformed JSON, a missing success or error key, or a non-numeric selectedPosition
            // all throw into the catch below, which replaces error with a fixed message.
            JSONObject response = new JSONObject(result);
            success = response.getString("success");
            error = response.getString("error");
            if (error.equals("")) {
                if (identifier.equals("getdatanotes")) {
                    JSONArray data = response.getJSONArray("data");
                    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
                    int i, len = data.length();
                    String noteId = "";
                    for (i = 0; i < len; i++) {
                        JSONObject o = data.getJSONObject(i);
                        HashMap<String, String> item = new HashMap<>();
                        // Read before anything else, so a row without notes_id aborts the whole
                        // page before any list is shown.
                        String id = o.getString("notes_id");
                        Iterator<String> k = o.keys();
                        String key;
                        while (k.hasNext()) {
                            key = k.next();
                            // Each value is stored as its toString form, so nested objects or
                            // arrays become JSON text; a key that can't be read is skipped without
                            // failing the row.
                            try {
                                item.put(key, o.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        dataList.add(item);
                        // The id of the last row becomes the next cursor.
                        if (i == len - 1) {
                            noteId = id;
                        }
                    }
                    // This is checked before lastId is updated. An empty cursor means the list is
                    // replaced; otherwise the new rows are added to the end. An empty page keeps
                    // the cursor, so the next load-more asks below the same row again.
                    if (lastId.equals("")) {
                        showNotes(dataList);
                    } else {
                        appendNotes(dataList);
                    }
                    // For example, a page whose rows have notes_id 9, 8 and 7 leaves lastId at
                    // "7", which the next loadNotes sends as lastid.
                    if (len > 0) lastId = noteId;
                }
                if (identifier.equals("deletenote")) {
                    Toast.makeText(this, success + " ", Toast.LENGTH_LONG).show();
                    // The row removed is whatever index selectedPosition held when the reply
                    // arrived.
                    int position = Integer.parseInt(selectedPosition);
                    notesAdapter.remove(notesAdapter.getItem(position));
                    notesAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        // Both branches hide the loading and load-more text; only an error shows errorText and a
        // toast.
        if (!error.equals("")) {
            Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
            loadMoreText.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        } else {
            errorText.setVisibility(View.GONE);
            loadMoreText.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        }
    }

    public void showNotes(ArrayList<HashMap<String, String>> list) {
        // Rows are cached only for a non-empty page whose first callback argument is "0", and the
        // database is closed straight after the insert.
        if (list.size() > 0 && callbackArgs != null && callbackArgs[0].equals("0")) {
            cacheDatabase.insertRows(cacheDatabase.notesTable, list);
            cacheDatabase.close();
        }
        // A new adapter is built over the list, so a reload drops the old rows.
        notesAdapter = new NotesAdapter(this, R.layout.item_adapter_note, list, this);
        notesList = list;
        listNotes.setAdapter(notesAdapter);
        listNotes.setOnScrollListener(new LoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadNotes("loadmore");
            }
        });
    }

    /**
     * Relies on notesAdapter and notesList from an earlier showNotes. onResponse guarantees this,
     * because lastId only becomes non-empty after a non-empty page has gone through showNotes.
     */
    public void appendNotes(ArrayList<HashMap<String, String>> list) {
        if (list.size() > 0 && callbackArgs != null && callbackArgs[0].equals("0")) {
            cacheDatabase.insertRows(cacheDatabase.notesTable, list);
            cacheDatabase.close();
        }
        notesList.addAll(list);
        notesAdapter.notifyDataSetChanged();
        listNotes.setOnScrollListener(new LoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadNotes("loadmore");
            }
        });
    }

    public void reloadNotes() {
        // Setting the flag and clearing the cursor makes the next reply go through showNotes and
        // replace the list.
        isServer = "1";
        lastId = "";
        loadNotes("load");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        lastId = "";
        setTitle("الاشعارات");
        // When logged out, the login screen is brought forward and neither the views nor the cache
        // are set up, so no request is made.
        if (!NetUtils.isLoggedIn(this)) {
            Intent i = new Intent();
            i.setClass(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } else {
            NetUtils.setupHeader(this, "الاشعارات", "notes");
            cacheDatabase = new CacheDatabase(this);
            selectedPosition = "0";
            listNotes = (ListView) findViewById(R.id.listnotes);
            errorText = (TextView) findViewById(R.id.txt_error_notes);
            loadMoreText = (TextView) findViewById(R.id.txtloadmorenotes);
            loadingText = (TextView) findViewById(R.id.txtloadnotes);
            isServer = "1";
            loadNotes("load");
        }
    }
}
