/*
 * Keeps the profile screen's views in statics when it is created, so request handlers can fill the
 * profile as key-value lines through DetailActivity's field renderer and write result text.
 */
package br.renlevex.net;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The user's profile; RequestTask fills it from "getdataclient" and shows the "updateregister" and
 * "updatepass" replies.
 */
public class EditProfile extends AppCompatActivity {
    public static String clientId = "";
    public static LinearLayout profileView;
    public static TextView resultView;
    public static TextView passwordResultView;

    /**
     * This clears profileView and adds one line per entry. It needs onCreate to have run first,
     * because profileView starts null.
     */
    public static void fillProfile(Context context, HashMap<String, String> profile) {
        DetailActivity.showFields(context, profileView, profile);
    }

    public static void showResult(String text) {
        resultView.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        profileView = (LinearLayout) findViewById(R.id.linprofile);
        resultView = (TextView) findViewById(R.id.lblresultprofile);
        passwordResultView = (TextView) findViewById(R.id.lblresultpass);
    }
}
