package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * Yemen Mobile balance and bundles. Opened from the home screen; its title is its manifest label.
 */
public class PaidActivity extends AppCompatActivity {
}
