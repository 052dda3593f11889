/*
 * Shows the operations of one group as a grid and opens a screen for the one tapped. onCreate
 * reads the group name and ids from the launching intent, wires the grid, and calls
 * loadOperations, which posts a "getops" request whose reply comes back through onResponse. A good
 * reply is flattened into string maps and handed to showOperations, which may cache the rows,
 * fills six parallel arrays and sets the adapter. The click listener later reads those arrays by
 * grid position. reload repeats the request with the isserver flag set for that one call.
 */
package br.renlevex.net;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import br.renlevex.net.api.ApiCallback;
import br.renlevex.net.api.CacheDatabase;
import br.renlevex.net.api.GroupAdapter;
import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivity extends AppCompatActivity implements ApiCallback {
    /**
     * Parallel arrays with one entry per operation in reply order, so index i matches grid
     * position i; all six are rebuilt together in showOperations.
     */
    String[] operationNames;
    String[] operationFields;
    String[] operationIds;
    String[] operationColors;
    String[] operationIcons;
    String[] backColors;
    public GridView gridView ;
    public TextView errorText;
    String groupName = "";
    String groupIds = "";
    private CacheDatabase cache;
    /**
     * Extra arguments of the latest reply; showOperations reads the first one to decide whether to
     * cache.
     */
    private String[] callbackArgs;
    /**
     * Sent as the isserver parameter; it is "1" only for the request right after reload, because
     * loadOperations resets it.
     */
    private String isServer = "0";

    public void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(String result, String requestId, String... args) {
        this.callbackArgs = args;
        String error = "";
        try {
            JSONObject obj = new JSONObject(result);
            String data = obj.getString("success");
            error = obj.getString("error");
            // Rows are shown only when success is non-empty and error is empty; an empty success
            // with an empty error shows nothing at all.
            if (!data.equals("") && error.equals("")) {
                if (requestId.equals("getops")) {
                    JSONArray dataArray = obj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> ops = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject o = dataArray.getJSONObject(i);
                        HashMap<String, String> item = new HashMap<>();
                        // Copies every key of the row with its value turned into text, so nested
                        // values arrive as their JSON text; a key whose value can't be read is
                        // skipped rather than failing the whole row.
                        Iterator<String> keys = o.keys();
                        while (keys.hasNext()) {
                            String k = keys.next();
                            try {
                                item.put(k, o.get(k).toString());
                            }
                            catch (JSONException e) {
                                continue;
                            }
                        }
                        ops.add(item);
                    }
                    showOperations(ops);
                }
            }
        } catch (Exception e) {
            // Any parse or key failure, such as a missing success or error field, replaces the
            // server's message with a fixed local one.
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) {
            showError(error);
        }
    }

    public void showOperations(ArrayList<HashMap<String, String>> ops) {
        // An empty list changes nothing, so the grid and arrays from an earlier load stay in
        // place.
        if (ops.size() > 0) {
            // Rows go to the cache only when the reply's first extra argument is "0", and the
            // cache is closed right after the insert.
            if (callbackArgs != null && callbackArgs[0].equals("0")) {
                cache.insertRows(cache.tableName, ops);
                cache.close();
            }

            operationNames = new String[ops.size()];
            operationFields = new String[ops.size()];
            operationIds = new String[ops.size()];
            operationColors = new String[ops.size()];
            operationIcons = new String[ops.size()];
            backColors = new String[ops.size()];
            int i = 0;
            Iterator<HashMap<String, String>> iterator = ops.iterator();
            while (iterator.hasNext()) {
                HashMap<String, String> op = iterator.next();
                // A key missing from the row leaves null in that slot.
                operationNames[i] = op.get("operation_name");
                operationFields[i] = op.get("operation_fields");
                operationIds[i] = op.get("operation_id");
                operationColors[i] = op.get("operation_color");
                operationIcons[i] = op.get("operation_icon");
                backColors[i] = op.get("back_color");
                i = i + 1;
            }
            // The adapter gets the same ops list the arrays were built from, which keeps grid
            // positions and array indexes aligned.
            GroupAdapter adapter = new GroupAdapter(this, R.layout.item_group_new, operationNames, operationColors, operationIcons, backColors, ops);
            gridView.setAdapter(adapter);
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        // Without extras, name and ids stay empty and the operations request is sent with empty
        // ids.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            groupName = (String) bundle.get("name");
            groupIds = (String) bundle.get("ids");
            setTitle(groupName);
        }
        cache = new CacheDatabase(this);
        errorText = (TextView)findViewById(R.id.txt_error_notes);
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("op_id", operationIds[position]);
                intent.putExtra("op_name", operationNames[position]);
                intent.putExtra("op_fields", operationFields[position]);
                // Ids "163" and "166" open their own screens; every other id opens the generic
                // operation screen, all with the same three extras.
                if (operationIds[position].equals("163")) {
                    intent.setClass(ServiceActivity.this, TelActivity.class);
                } else if (operationIds[position].equals("166")) {
                    intent.setClass(ServiceActivity.this, SabaActivity.class);
                }else {
                    intent.setClass(ServiceActivity.this, OperationActivity.class);
                }
                startActivity(intent);
            }
        });
        NetUtils.setupHeader(this, groupName, "ops");
        loadOperations(groupIds);


    }

    public void loadOperations(String groupIds) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ids", groupIds);
        params.put("isservices", "1");
        params.put("isserver", isServer);
        // Reset right after use so a flag set by reload applies to this one request only.
        isServer = "0";
        String[] endpoints = NetUtils.buildRequest("android/getOps", "POST");
        RequestTask task = new RequestTask(ServiceActivity.this, params, null, null, "getops");
        task.resultHandler = ServiceActivity.this;
        task.execute(endpoints);
    }


    public void reload() {
        // Marks the next request with isserver "1", then reloads with the current group ids.
        isServer = "1";
        loadOperations(groupIds);
    }
}
