package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * Yemen Mobile balance and bundles. Only opened by other screens; its title is its manifest label.
 */
public class PaidActivity extends AppCompatActivity {
}
