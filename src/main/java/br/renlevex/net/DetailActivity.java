package br.renlevex.net;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * One operation's details, filled by RequestTask from a "loaddetail" reply.
 */
public class DetailActivity extends AppCompatActivity {
    public static TextView loadingView;
    public static LinearLayout contentView;
    public static TextView errorView;

    /**
     * Shows each field of the item as a "key: value" line in place of what the view held.
     */
    public static void showFields(Context context, LinearLayout container, HashMap<String, String> item) {
        container.removeAllViews();
        for (Map.Entry<String, String> field : item.entrySet()) {
            TextView line = new TextView(context);
            line.setText(field.getKey() + ": " + field.getValue());
            container.addView(line);
        }
    }

    public static void showDetail(Context context, HashMap<String, String> item) {
        showFields(context, contentView, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        loadingView = (TextView) findViewById(R.id.txtloading);
        errorView = (TextView) findViewById(R.id.txtresult);
        contentView = (LinearLayout) findViewById(R.id.lincontent);
    }
}
