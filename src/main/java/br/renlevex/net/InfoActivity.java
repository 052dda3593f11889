package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * Information. Opened from the home screen; its title is its manifest label.
 */
public class InfoActivity extends AppCompatActivity {
}
