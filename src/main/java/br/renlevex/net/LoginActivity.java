/*
 * Lets a user sign in with a login name and password, and links to registration, about, places and
 * the site. onCreate binds the views and listeners, and the login button calls attemptLogin.
 * attemptLogin checks that both fields have text, then posts them with the API key to the
 * "android/login" endpoint through a RequestTask. resultLabel is static, so showResult can write
 * into the screen from code that holds no instance of this activity.
 */
package br.renlevex.net;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.renlevex.net.api.NetUtils;
import br.renlevex.net.api.RequestTask;

import java.util.HashMap;

/**
 * A login screen that offers login via login name/password.
 */
public class LoginActivity extends AppCompatActivity {

    public TextView registerLink;
    public TextView aboutLink;
    public TextView termsLink;
    public TextView placesLink;
    private Button loginButton;
    public static TextView resultLabel;
    /**
     * resultLabel is assigned only in onCreate, so calling this before onCreate has run throws a
     * NullPointerException.
     */
    public static void showResult(String text){
        resultLabel.setText(text);
    }


    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            attemptLogin();
        }
    };



    private View.OnClickListener registerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, registerActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Takes a View so a layout can bind it as a click handler, and opens NetUtils.siteUrl in
     * whatever app handles ACTION_VIEW.
     */
    public void gotosite(View v) {
        Intent viewIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(NetUtils.siteUrl));
        startActivity(viewIntent);
    }


    public void attemptLogin() {


        EditText loginInput = (EditText) findViewById(R.id.clientlogin);
        EditText passwordInput = (EditText) findViewById(R.id.clientpass);


        String login = loginInput.getText().toString();
        String password = passwordInput.getText().toString();

        // The login field is checked first, so with both fields empty only the login prompt shows.
        // No request is sent until both fields have text, though whitespace-only input passes.
        if (login.equals("")) {

            NetUtils.showDialog(this, "", "من فضلك قم بكتابة اسم الدخول");
            return;
        }
        if (password.equals("")) {


            NetUtils.showDialog(this, "", "من فضلك قم بكتابة كلمة المرور");
            return;
        }

        // These keys are the parameter names sent to the server, and the API key travels in the
        // same body.
        HashMap<String, String> params = new HashMap<>();
        params.put("clientlogin", login);
        params.put("clientpass", password);
        params.put("key", NetUtils.apiKey);

        // buildRequest turns the endpoint path and method into the URL array passed to execute
        // below.
        String[] urls = NetUtils.buildRequest("android/login", "POST");

        RequestTask request = new RequestTask(this, params,null,loginButton, "login");
        request.execute(urls);


    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // After the default back handling, this returns to MainActivity, passing it the "isclose"
        // extra.
        Intent intent  =  new Intent();
        intent.setClass(this, MainActivity.class);
        // With CLEAR_TOP, any activities above an existing MainActivity in the task are removed,
        // so that instance is reused rather than a new one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isclose","okis");
        startActivity(intent);
        finish();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setTitle(R.string.app_name);

        aboutLink = (TextView) findViewById(R.id.gotoabout);
        aboutLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, AbountActivity.class);
                startActivity(intent);
            }
        });

            // finish() only marks the activity to close, so the setup below still runs for a user
            // who is already logged in.
            if(NetUtils.isLoggedIn(this))
            {
                this.finish();
            }


        registerLink = (TextView) findViewById(R.id.lblgotoregister);
        placesLink = (TextView) findViewById(R.id.gotoplaces);

        placesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, PlaceActivity.class);
                startActivity(intent);
            }
        });

        registerLink.setOnClickListener(registerListener);

        loginButton = (Button) findViewById(R.id.btnlogin);
        // Assigning the static label here makes showResult target the most recently created
        // instance of this screen.
        resultLabel = (TextView) findViewById(R.id.lblresultlogin);


        loginButton.setOnClickListener(loginListener);
        termsLink = (TextView) findViewById(R.id.txttermslogin);
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, AbountActivity.class);
                startActivity(intent);
            }
        });

    }




}
