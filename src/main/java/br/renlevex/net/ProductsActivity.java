package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * The products. Opened from the home screen; its title is its manifest label.
 */
public class ProductsActivity extends AppCompatActivity {
}
