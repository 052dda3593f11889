package br.renlevex.net;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The screen of one operation of a service group. RequestTask reaches its views through the statics
 * and calls setItemData on a new instance, so that method works on the statics alone.
 */
public class OperationActivity extends AppCompatActivity {
    public static TextView resultView;
    public static TextView loadingView;
    public static LinearLayout contentView;
    public static HashMap<String, String> currentItem;

    public void setItemData(HashMap<String, String> item) {
        DetailActivity.showFields(contentView.getContext(), contentView, item);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        setTitle(getIntent().getStringExtra("op_name"));
        loadingView = (TextView) findViewById(R.id.txtloading);
        resultView = (TextView) findViewById(R.id.txtresult);
        resultView.setVisibility(View.VISIBLE);
        contentView = (LinearLayout) findViewById(R.id.lincontent);
    }
}
