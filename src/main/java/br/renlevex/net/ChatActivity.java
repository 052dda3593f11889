/*
 * Keeps the messages screen's loading, empty, load-more and send views in statics once its layout
 * is set, so code outside the activity can show or hide them while requests run.
 */
package br.renlevex.net;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

/**
 * The messages screen; RequestTask shows and hides its views around the message requests.
 */
public class ChatActivity extends AppCompatActivity {
    public static TextView loadingView;
    public static TextView emptyView;
    public static TextView loadMoreView;
    public static Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Each lookup must come after setContentView, since before it findViewById finds nothing;
        // until then the statics keep whatever they held before.
        loadingView = (TextView) findViewById(R.id.txtloadchat);
        emptyView = (TextView) findViewById(R.id.txtemptychat);
        loadMoreView = (TextView) findViewById(R.id.txtloadmorechat);
        sendButton = (Button) findViewById(R.id.btnsend);
    }
}
