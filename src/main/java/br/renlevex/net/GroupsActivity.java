package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * The service groups. Opened from the home screen; its title is its manifest label.
 */
public class GroupsActivity extends AppCompatActivity {
}
