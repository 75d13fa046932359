/*
 * Edits the app's settings, keeping each one in the MyApplication singleton and saving it as a
 * text file in an EvvetixWL folder on external storage. onCreate picks a layout by application
 * mode and wires up two buttons. onResume copies the stored values into the widgets. The validate
 * button runs onClick, which saves the widgets back and closes the screen. The refresh button sets
 * a refresh flag and, 100 ms later, runs askRefresh, which saves in the same way and then opens
 * ListActivity. In mode "h" the server field is the only setting widget that gets bound.
 */
package com.evvetix.evvetix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Settings screen. Each setting is held in MyApplication and mirrored to a file under EvvetixWL on
 * external storage. For on/off settings, a written file means on and a deleted file means off.
 */
public class ConfigActivity extends Activity implements View.OnClickListener {
    
    /**
     * Main server address: it is bound in every mode and is always written to ConfigServer.txt on
     * save, even when it is empty.
     */
    private EditText mTextServer;
    /**
     * This widget and every one through mTextDynaRecoServer are looked up only when the mode is
     * not "h". In mode "h" they stay null, which is why every access to them sits behind the same
     * mode test.
     */
    private CheckBox mEmptyLogin;
    /**
     * The four radio buttons map to the list choices "1" to "4".
     */
    private RadioButton mRadioB1;
    private RadioButton mRadioB2;
    private RadioButton mRadioB3;
    private RadioButton mRadioB4;
    private CheckBox mDisplayType;
    private CheckBox mEditURI;
    private CheckBox mBarCode;
    private CheckBox mDynaReco;
    /**
     * Speech-recognition server address: an empty value removes ConfigDynaRecoServer.txt instead
     * of writing it.
     */
    private EditText mTextDynaRecoServer;
    TextView tvComment;
    /**
     * Created along with the activity, so it posts to the thread that constructed it. The refresh
     * button uses it to delay askRefresh by 100 ms.
     */
    private Handler handler = new Handler();

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Mode "h" gets a reduced layout. The lookups below must match the ids in whichever layout
        // was chosen, so the optional widgets are guarded by the same test.
        if(MyApplication.getInstance().getApplicationMode().equals("h")) {
            setContentView(R.layout.config_h_view);
        }
        else {
            setContentView(R.layout.config_view);
        }
        // Paints the root content view opaque white, with alpha and all three channels at 255.
        View v = this.findViewById(android.R.id.content); 
        v.setBackgroundColor(Color.argb(255, 255,255,255));
        
        mTextServer = (EditText) findViewById(R.id.serverurl);
        tvComment = (TextView) findViewById(R.id.tvComment);
        // The label pairs a fixed version tag with the UUID held by MyApplication.
        tvComment.setText("v0.5j UUID : "+MyApplication.getInstance().getUUID());
        if(!MyApplication.getInstance().getApplicationMode().equals("h"))
        {
            mEmptyLogin = (CheckBox) findViewById(R.id.checkBoxEmptyLogin);
            mDisplayType = (CheckBox) findViewById(R.id.checkBoxDisplayType);
            mEditURI = (CheckBox) findViewById(R.id.checkBoxEditURI);
            mBarCode = (CheckBox) findViewById(R.id.checkBoxBarCode);
            mDynaReco = (CheckBox) findViewById(R.id.checkBoxDynaReco);
            mTextDynaRecoServer = (EditText) findViewById(R.id.dynarecoserver);
            mRadioB1 = (RadioButton) findViewById(R.id.radioButton1);
            mRadioB2 = (RadioButton) findViewById(R.id.radioButton2);
            mRadioB3 = (RadioButton) findViewById(R.id.radioButton3);
            mRadioB4 = (RadioButton) findViewById(R.id.radioButton4);
        }
        // Validate saves and closes through onClick. Refresh, set up below, saves and then opens
        // the list instead.
        Button b = (Button) findViewById(R.id.validate_config);
        b.setOnClickListener(this);
        Button cmdRefresh = (Button) findViewById(R.id.refresh_config);
        cmdRefresh.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh flag is set to 1 before the save is scheduled, so it is already on
                // when askRefresh runs. Nothing in this class clears it.
                MyApplication.getInstance().setRefreshInProgress(1);
                // Posting with a 100 ms delay lets this click return before the file writes and
                // the ListActivity start run on the handler's thread.
                handler.postDelayed(doAskRefresh, 100);
            }
        });
        
        
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Reloads the widgets from MyApplication each time the screen comes to the front, so
        // values changed while it was paused show up here.
        mTextServer.setText(MyApplication.getInstance().getServer());
        
        if(!MyApplication.getInstance().getApplicationMode().equals("h"))
        {
            // Each box is only set to checked when its stored value is on. No branch here clears a
            // box.
            if(MyApplication.getInstance().getEmptyLogin()){
                mEmptyLogin.setChecked(true);
            }
            // Display type, edit URI, bar code and speech recognition are stored as ints, and only
            // the value 1 counts as on.
            if(MyApplication.getInstance().getDisplayType()==1){
                mDisplayType.setChecked(true);
            }
            if(MyApplication.getInstance().getEditURI()==1){
                mEditURI.setChecked(true);
            }
            if(MyApplication.getInstance().getBarCode()==1){
                mBarCode.setChecked(true);
            }   
            if(MyApplication.getInstance().getDynaRecoConf()==1){
                mDynaReco.setChecked(true);
            }
            // The list choice is stored as a string. "1" to "4" check the matching radio button,
            // and any other value checks none.
            if(MyApplication.getInstance().getChoixListe().equals("1")){
                mRadioB1.setChecked(true);
            }
            if(MyApplication.getInstance().getChoixListe().equals("2")){
                mRadioB2.setChecked(true);
            }
            if(MyApplication.getInstance().getChoixListe().equals("3")){
                mRadioB3.setChecked(true);
            }
            if(MyApplication.getInstance().getChoixListe().equals("4")){
                mRadioB4.setChecked(true);
            }
            mTextDynaRecoServer.setText(MyApplication.getInstance().getDynaRecoServer());
        }
    }

    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onClick(View v) {
        
        // All five flags default to false. In mode "h" the boxes are never read, so the save below
        // turns every on/off setting off and deletes its file.
        boolean isEL = false;
        boolean isDT = false;
        boolean isEU = false;
        boolean isBC = false;
        boolean isDR = false;
        
        // Creates the EvvetixWL folder and any missing parents before the writes. If it is still
        // missing, each write throws IOException, its empty catch absorbs it, and the next setting
        // is still processed.
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL");
        if(!directory.exists()){
            directory.mkdirs();
        }
        
      //Si l'application n'est pas en mode "h"
        if(!MyApplication.getInstance().getApplicationMode().equals("h"))
        {
            isEL = mEmptyLogin.isChecked();
            isDT = mDisplayType.isChecked();
            isEU = mEditURI.isChecked();
            isBC = mBarCode.isChecked();
            isDR = mDynaReco.isChecked();
            boolean isB1 = mRadioB1.isChecked();
            boolean isB2 = mRadioB2.isChecked();
            boolean isB3 = mRadioB3.isChecked();
            boolean isB4 = mRadioB4.isChecked();
            
            //Serveur pour la reconnaissance vocale
            MyApplication.getInstance().setDynaRecoServer(mTextDynaRecoServer.getText().toString());
            
            // The emptiness test reads back the value just stored in MyApplication, while the file
            // receives the text field's content. An empty field deletes the file, so a missing
            // file stands for no speech server.
            String ConfigDynaRecoServerPath = "/EvvetixWL/ConfigDynaRecoServer.txt";
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoServerPath);
            try {
                if(MyApplication.getInstance().getDynaRecoServer().equals("")){
                    file.delete();
                }
                else {
                    file.createNewFile();
                    // Opening in "rw" mode and calling setLength(0) discards earlier content;
                    // without it, writing "x" over an old "abc" would leave "xbc". writeBytes
                    // keeps only the low byte of each char, so characters outside Latin-1 are
                    // stored altered.
                    RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoServerPath, "rw");
                    rafw.setLength(0);
                    rafw.writeBytes(mTextDynaRecoServer.getText().toString());
                    rafw.close();
                }
            }
            catch (IOException e) {};
            
          //liste 1 par défaut
            MyApplication.getInstance().setChoixListe("1");
            // The choice starts at "1", and each checked button overwrites it in order, so if more
            // than one reads as checked the highest-numbered one wins. With only B3 checked, the
            // result is "3".
            if(isB1){MyApplication.getInstance().setChoixListe("1");}
            if(isB2){MyApplication.getInstance().setChoixListe("2");}
            if(isB3){MyApplication.getInstance().setChoixListe("3");}
            if(isB4){MyApplication.getInstance().setChoixListe("4");}
            String ConfigListChoicePath = "/EvvetixWL/ConfigListChoice.txt";
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigListChoicePath);
            try {
                // List 1 is the default and is stored by deleting the file. Any other choice, for
                // example "3", is written as that single character.
                if(MyApplication.getInstance().getChoixListe().equals("1")){
                    file.delete();
                }
                else {
                    file.createNewFile();
                    RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigListChoicePath, "rw");
                    rafw.setLength(0);
                    rafw.writeBytes(MyApplication.getInstance().getChoixListe());
                    rafw.close();
                }
            }
            catch (IOException e) {};
        }
        // The server is saved in every mode, before the on/off settings.
        MyApplication.getInstance().setServer(mTextServer.getText().toString());
         
        String ConfigServerPath = "/EvvetixWL/ConfigServer.txt";
        String ConfigEmptyLoginPath = "/EvvetixWL/ConfigEmptyLogin.txt";
        String ConfigDisplayTypePath = "/EvvetixWL/ConfigDisplayType.txt";
        String ConfigEditURIPath = "/EvvetixWL/ConfigEditURI.txt";
        String ConfigBarCodePath = "/EvvetixWL/ConfigBarCode.txt";
        String ConfigDynaRecoPath = "/EvvetixWL/ConfigDynaReco.txt";
        
        
        // Unlike the other files, this one is always rewritten, so an empty server field produces
        // an empty file rather than no file.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigServerPath);
        try {
            file.createNewFile();
            RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigServerPath, "rw");
            rafw.setLength(0);
            rafw.writeBytes(mTextServer.getText().toString());
            rafw.close();
        }
        catch (IOException e) {};

        //En fonction de l'etat de la checkbox on supprime ou pas le fichier correspondant
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEmptyLoginPath);
        // Each on/off setting below follows one pattern. When on, it is set in MyApplication and a
        // marker text is written to its file. When off, false or 0 is stored and the file is
        // deleted.
        try {
            if(isEL) {
                MyApplication.getInstance().setEmptyLogin(true);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEmptyLoginPath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("Login vide automatique");
                rafw.close();
            }
            else {
                // File.delete just returns false when the file is absent, so saving an off setting
                // again changes nothing on disk.
                MyApplication.getInstance().setEmptyLogin(false);
                file.delete(); 
            }
        }
        catch (IOException e) {};
        
        //En fonction de la checkbox on créé ou on supprime le fichier de config
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDisplayTypePath);
        try {
            if(isDT){
                // Display type is stored as 1 when checked and 0 otherwise, matching the ==1 test
                // in onResume.
                MyApplication.getInstance().setDisplayType(1);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDisplayTypePath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("1");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setDisplayType(0);
                file.delete();
            }
        }
        catch (IOException e) {};
        
      //En fonction de l'etat de la checkbox on supprime ou pas le fichier correspondant
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEditURIPath);
        try {
            if(isEU)
            {
                MyApplication.getInstance().setEditURI(1);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEditURIPath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("1");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setEditURI(0);
                file.delete();
            }
        }
        catch (IOException e) {};
        
      //En fonction de l'etat de la checkbox on supprime ou pas le fichier correspondant
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigBarCodePath);
        try {
            if(isBC)
            {
                // Bar code uses the same 1/0 encoding, and its file holds a French description
                // rather than a digit.
                MyApplication.getInstance().setBarCode(1);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigBarCodePath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("Reconnaissance de code barre");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setBarCode(0);
                file.delete();
            }
        }
        catch (IOException e) {};
    
      //En fonction de l'etat de la checkbox on supprime ou pas le fichier correspondant
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoPath);
        try {
            if(isDR)
            {
                // Speech recognition follows the same pattern. Its on state is separate from the
                // server address saved earlier, which has its own file.
                MyApplication.getInstance().setDynaRecoConf(1);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoPath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("Reconnaissance vocale dynamique");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setDynaRecoConf(0);
                file.delete();
            }
        }
        catch (IOException e) {};
        
        // Every write runs synchronously on this thread, so all of them have finished by the time
        // the screen is closed.
        finish();
    }
    
  //Procédure pour envoyer la demande de rafraichissement
    private Runnable doAskRefresh = new Runnable() {
        @Override
        public void run() {
            // Runs on the handler's thread once the 100 ms delay set by the refresh button has
            // passed.
            askRefresh();
        }
    };
    
    /**
     * Saves every setting the way onClick does, in the same order and with the same mode "h" rule.
     * It then starts ListActivity without calling finish.
     */
    private void askRefresh() {

        // Same defaults as onClick: in mode "h" every on/off setting is saved as off.
        boolean isEL = false;
        boolean isDT = false;
        boolean isEU = false;
        boolean isBC = false;
        boolean isDR = false;
        
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL");
        if(!directory.exists()){
            directory.mkdirs();
        }
        
      //Si l'application n'est pas en mode "h"
        if(!MyApplication.getInstance().getApplicationMode().equals("h"))
        {
            isEL = mEmptyLogin.isChecked();
            isDT = mDisplayType.isChecked();
            isEU = mEditURI.isChecked();
            isBC = mBarCode.isChecked();
            isDR = mDynaReco.isChecked();
            boolean isB1 = mRadioB1.isChecked();
            boolean isB2 = mRadioB2.isChecked();
            boolean isB3 = mRadioB3.isChecked();
            boolean isB4 = mRadioB4.isChecked();
            
            //Serveur pour la reconnaissance vocale
            MyApplication.getInstance().setDynaRecoServer(mTextDynaRecoServer.getText().toString());
            
            // As in onClick, an empty speech server deletes its file instead of writing an empty
            // one.
            String ConfigDynaRecoServerPath = "/EvvetixWL/ConfigDynaRecoServer.txt";
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoServerPath);
            try {
                if(MyApplication.getInstance().getDynaRecoServer().equals("")){
                    file.delete();
                }
                else {
                    file.createNewFile();
                    RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoServerPath, "rw");
                    rafw.setLength(0);
                    rafw.writeBytes(mTextDynaRecoServer.getText().toString());
                    rafw.close();
                }
            }
            catch (IOException e) {};
            
          //liste 1 par défaut
            MyApplication.getInstance().setChoixListe("1");
            // The last checked button wins. With no button checked the default "1" stays, and that
            // deletes the choice file.
            if(isB1){MyApplication.getInstance().setChoixListe("1");}
            if(isB2){MyApplication.getInstance().setChoixListe("2");}
            if(isB3){MyApplication.getInstance().setChoixListe("3");}
            if(isB4){MyApplication.getInstance().setChoixListe("4");}
            String ConfigListChoicePath = "/EvvetixWL/ConfigListChoice.txt";
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigListChoicePath);
            try {
                if(MyApplication.getInstance().getChoixListe().equals("1")){
                    file.delete();
                }
                else {
                    file.createNewFile();
                    RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigListChoicePath, "rw");
                    rafw.setLength(0);
                    rafw.writeBytes(MyApplication.getInstance().getChoixListe());
                    rafw.close();
                }
            }
            catch (IOException e) {};
        }
        // Refresh also commits the typed server address to MyApplication before the list opens.
        MyApplication.getInstance().setServer(mTextServer.getText().toString());
         
        String ConfigServerPath = "/EvvetixWL/ConfigServer.txt";
        String ConfigEmptyLoginPath = "/EvvetixWL/ConfigEmptyLogin.txt";
        String ConfigDisplayTypePath = "/EvvetixWL/ConfigDisplayType.txt";
        String ConfigEditURIPath = "/EvvetixWL/ConfigEditURI.txt";
        String ConfigBarCodePath = "/EvvetixWL/ConfigBarCode.txt";
        String ConfigDynaRecoPath = "/EvvetixWL/ConfigDynaReco.txt";
        
        
        

        
        
        //Sauvegarde des éléments de configuration
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigServerPath);
        // The server file is created on every refresh, even when the field is empty.
        try {
            file.createNewFile();
            RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigServerPath, "rw");
            rafw.setLength(0);
            rafw.writeBytes(mTextServer.getText().toString());
            rafw.close();
        }
        catch (IOException e) {};

        //En fonction de l'etat de la checkbox on supprime ou pas le fichier correspondant
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEmptyLoginPath);
        // From here on, the on/off settings follow the same write-or-delete pattern as in onClick.
        try {
            if(isEL) {
                MyApplication.getInstance().setEmptyLogin(true);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEmptyLoginPath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("Login vide automatique");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setEmptyLogin(false);
                file.delete(); 
            }
        }
        catch (IOException e) {};
        
        //En fonction de la checkbox on créé ou on supprime le fichier de config
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDisplayTypePath);
        try {
            if(isDT){
                // The same 1/0 encoding as onClick, so onResume reads back what refresh stored.
                MyApplication.getInstance().setDisplayType(1);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDisplayTypePath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("1");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setDisplayType(0);
                file.delete();
            }
        }
        catch (IOException e) {};
        
      //En fonction de l'etat de la checkbox on supprime ou pas le fichier correspondant
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEditURIPath);
        try {
            if(isEU)
            {
                MyApplication.getInstance().setEditURI(1);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEditURIPath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("1");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setEditURI(0);
                file.delete();
            }
        }
        catch (IOException e) {};
        
      //En fonction de l'etat de la checkbox on supprime ou pas le fichier correspondant
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigBarCodePath);
        try {
            if(isBC)
            {
                MyApplication.getInstance().setBarCode(1);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigBarCodePath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("Reconnaissance de code barre");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setBarCode(0);
                file.delete();
            }
        }
        catch (IOException e) {};
    
      //En fonction de l'etat de la checkbox on supprime ou pas le fichier correspondant
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoPath);
        try {
            if(isDR)
            {
                MyApplication.getInstance().setDynaRecoConf(1);
                file.createNewFile();
                RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoPath, "rw");
                rafw.setLength(0);
                rafw.writeBytes("Reconnaissance vocale dynamique");
                rafw.close();
            }
            else {
                MyApplication.getInstance().setDynaRecoConf(0);
                file.delete();
            }
        }
        catch (IOException e) {};
       
        // The list is started only after every value has been stored in MyApplication and every
        // file written, all on this same thread.
        Intent intent = new Intent(this, ListActivity.class);
        startActivity(intent);
    }
}
