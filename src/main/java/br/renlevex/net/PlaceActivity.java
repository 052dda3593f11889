package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * The sale places. Only opened by other screens; its title is its manifest label.
 */
public class PlaceActivity extends AppCompatActivity {
}
