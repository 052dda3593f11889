package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * Information. Only opened by other screens; its title is its manifest label.
 */
public class InfoActivity extends AppCompatActivity {
}
