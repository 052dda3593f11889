package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * Landline and ADSL payments. Opened from the home screen; its title is its manifest label.
 */
public class AdslActivity extends AppCompatActivity {
}
