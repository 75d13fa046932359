/*
 * Builds an edituri link from four typed fields and the current user, stores it in MyApplication,
 * and closes. onCreate binds the fields and the validate button. onClick assembles the string and
 * finishes.
 */
package com.evvetix.evvetix;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class EditURIActivity extends Activity implements View.OnClickListener {
    
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mIPP;
    private EditText mID;
    TextView tvComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_view);
        View v = this.findViewById(android.R.id.content); 
        v.setBackgroundColor(Color.argb(255, 255,255,255));
        
        
        mLastName = (EditText) findViewById(R.id.editurilastname);
        mFirstName = (EditText) findViewById(R.id.editurifirstname);
        mIPP = (EditText) findViewById(R.id.edituriipp);
        mID = (EditText) findViewById(R.id.edituriid);
        tvComment = (TextView) findViewById(R.id.edituricomment);
        
    
        Button b = (Button) findViewById(R.id.editurivalidate);
        b.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onClick(View v) {
        
       
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL");
        if(!directory.exists()){
            directory.mkdirs();
        }

        // The user name in use fills the second segment. When it is empty, the device UUID takes
        // its place.
        String loginmedecin = MyApplication.getInstance().getUsernameInUse();
        if(loginmedecin.equals(""))
        {
            loginmedecin = MyApplication.getInstance().getUUID();
        }
        
        String uri = "evvetix://edituri_" + mLastName.getText().toString() + "_" 
        + loginmedecin + "_" + mFirstName.getText().toString()+"_"
        +mIPP.getText().toString()+"_"+mID.getText().toString()+"_returl";        
        
        MyApplication.getInstance().setURI(uri); 
        finish();
    }
}
