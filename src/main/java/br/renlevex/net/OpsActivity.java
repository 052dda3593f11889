/*
 * Lists the signed-in user's operations and pages through them. onResume asks for a page whenever
 * the cursor is empty. onResponse builds the adapter and scroll listener for the first page and
 * appends later pages, then moves lastId on. Reaching the list's end calls loadOps again with that
 * cursor.
 */
package br.renlevex.net;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.renlevex.net.api.ApiCallback;
import br.renlevex.net.api.DataGalleryAdapter;
import br.renlevex.net.api.LoadMoreListener;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The user's operations, loaded page by page as "getopsmain". lastId is the paging cursor: empty
 * means the first page, and a screen coming back on display with an empty cursor loads again.
 */
public class OpsActivity extends AppCompatActivity implements ApiCallback {
    public static boolean isActive = false;
    public static String lastId = "";
    public static DataGalleryAdapter opsAdapter;
    public ListView listOps;
    public TextView errorText;

    /** Drops the row at that list position, after the server deleted its operation. */
    public static void removeItem(Context context, String position) {
        // position is the row's list index as text, so a non-number throws NumberFormatException.
        // opsAdapter exists only after a first page has loaded.
        opsAdapter.remove(opsAdapter.getItem(Integer.parseInt(position)));
    }

    public void loadOps() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", NetUtils.getUserData(this).get("client_id"));
        params.put("lastid", lastId);
        params.put("key", NetUtils.apiKey);
        // Setting resultHandler makes the task report back to onResponse here, with "getopsmain"
        // as the type.
        RequestTask task = new RequestTask(this, params, null, null, "getopsmain");
        task.resultHandler = this;
        task.execute(NetUtils.buildRequest("android/getData", "POST"));
    }

    @Override
    public void onResponse(String result, String type, String... args) {
        String error;
        try {
            JSONObject reply = new JSONObject(result);
            error = reply.getString("error");
            if (error.equals("")) {
                ArrayList<HashMap<String, String>> rows = NetUtils.jsonToList(reply);
                // An empty cursor marks this reply as the first page, so a fresh adapter replaces
                // any old one; later pages are appended to it.
                if (lastId.equals("")) {
                    opsAdapter = new DataGalleryAdapter(this, R.layout.item_data_gallery, rows);
                    listOps.setAdapter(opsAdapter);
                    listOps.setOnScrollListener(new LoadMoreListener() {
                        @Override
                        public void onLoadMore(int page, int totalItemsCount) {
                            loadOps();
                        }
                    });
                } else {
                    opsAdapter.addAll(rows);
                }
                // An empty page leaves lastId unchanged, so reaching the end again asks for the
                // same page. Example: rows with opitem_id 90, 85 and 80 set lastId to "80".
                if (!rows.isEmpty()) lastId = rows.get(rows.size() - 1).get("opitem_id");
            }
        } catch (Exception e) {
            // If the reply is not JSON, or lacks "error" or "data", this fixed message is shown
            // instead of the server's text.
            error = "خطأ اثناء قراءة البيانات";
        }
        errorText.setText(error);
        errorText.setVisibility(error.equals("") ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ops);
        // Reset on every create, because the static still holds the cursor left by an earlier
        // instance of this screen.
        lastId = "";
        listOps = (ListView) findViewById(R.id.listops);
        errorText = (TextView) findViewById(R.id.txterrorops);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        if (lastId.equals("")) {
            loadOps();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }
}
