package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * About the app. Opened from the home screen; its title is its manifest label.
 */
public class AbountActivity extends AppCompatActivity {
}
