package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * The bank accounts. Only opened by other screens; its title is its manifest label.
 */
public class InfoBank extends AppCompatActivity {
}
