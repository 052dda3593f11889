/*
 * Registration screen whose result label is kept in a static field so other code can write to it
 * through showResult.
 */
package br.renlevex.net;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Registration screen; RequestTask shows the "register" reply in its result label.
 */
public class registerActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so showResult needs that to have run first.
     */
    public static TextView resultLabel;

    public static void showResult(String text) {
        resultLabel.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        resultLabel = (TextView) findViewById(R.id.lblresultregister);
    }
}
