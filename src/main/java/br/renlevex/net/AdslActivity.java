package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * Landline and ADSL payments. Only opened by other screens; its title is its manifest label.
 */
public class AdslActivity extends AppCompatActivity {
}
