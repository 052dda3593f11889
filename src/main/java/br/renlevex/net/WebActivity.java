package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * The web site. Only opened by other screens; its title is its manifest label.
 */
public class WebActivity extends AppCompatActivity {
}
