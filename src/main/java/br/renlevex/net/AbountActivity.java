package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * About the app. Only opened by other screens; its title is its manifest label.
 */
public class AbountActivity extends AppCompatActivity {
}
