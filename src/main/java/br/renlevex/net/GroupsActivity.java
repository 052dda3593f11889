package br.renlevex.net;

import android.support.v7.app.AppCompatActivity;

/**
 * The service groups. Only opened by other screens; its title is its manifest label.
 */
public class GroupsActivity extends AppCompatActivity {
}
