/*
 * Shows a white login form and, when the validate button is pressed, stores the username and
 * password exactly as typed into MyApplication's shared state, then closes. Nothing is checked or
 * sent from this screen, and empty fields are stored as empty strings for whatever reads Username
 * and Password next.
 */
package com.evvetix.evvetix;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for the login on the first start; the next refresh sends it with getlogon.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText mUsername;
    private EditText mPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        View v = this.findViewById(android.R.id.content);
        v.setBackgroundColor(Color.argb(255, 255,255,255));

        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);

        Button b = (Button) findViewById(R.id.validate_login);
        b.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        MyApplication.getInstance().setUsername(mUsername.getText().toString());
        MyApplication.getInstance().setPassword(mPassword.getText().toString());
        finish();
    }
}
