package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * Where the user is sent to update the app. Only opened by other screens; its title is its manifest label.
 */
public class UpdateActivity extends AppCompatActivity {
}
