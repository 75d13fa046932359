package com.evvetix.evvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AmrInputStream;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import net.iharder.Base64;

/**
 * Most state shared between the UI thread and the worker threads lives in the MyApplication
 * singleton; this class holds only the adapter, the companion-file flags read by send, and the
 * progress dialog that the send chain opens and closes.
 */
public class EvvetixActivity extends Activity {

    /**
     * Request code for RecorderActivity, kept distinct from IntentIntegrator.REQUEST_CODE so that
     * onActivityResult can tell a finished recording from a barcode scan.
     */
    private static final int RECORDER_SUB_ACTIVITY = 1;
    
    /**
     * Passes every host-name check straight to the platform default verifier; each HTTPS
     * connection opened in updateList, send, finished, getlogon, createtmp and finishtmp is given
     * this instance.
     */
    public static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname,SSLSession session) {
            // Verification standard du nom d'hote
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    
    ArrayAdapter<String> aa;
    ListView myListView;
    /**
     * Raw X coordinate in pixels of the last touch on the list, converted to a percentage of
     * screen width before the click handler reads it.
     */
    int touchPositionX = 0;
    /**
     * Set to 1 only when onCreate had to create ConfigServer.txt during this launch; that case
     * also turns on EditURI and writes its flag file.
     */
    int ConfigServerCreated = 0;
    /**
     * These three values are copied into the singleton at every onCreate; the server value is then
     * replaced by the first line of ConfigServer.txt when that file exists.
     */
    final String TargetUsername = "";
    final String TargetPassword = "";
    final String TargetServer = "https://dictee.example";
    int SaisieNomParDefaut = 1;
    
    public EvvetixActivity() {
    }

    /**
     * Copies src_len bytes from src, starting at src_offset, into dst at dst_offset; both paths
     * are relative to the external storage root. The destination is opened through
     * RandomAccessFile so writing starts at the seek position without truncating what is already
     * there. Returns false on any IOException and true otherwise, even when the source ends early.
     * CheckTail passes the current .caf length as dst_offset, so the copied bytes land after its
     * end.
     */
    private boolean CopyBytes(String src, int src_offset, int src_len, String dst, int dst_offset) {
    String srcFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + src;
    String dstFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + dst;
    try {
        InputStream in2 = new FileInputStream(srcFilename);
        // Positions the source read at src_offset; with offset 0, as CheckTail uses, reading
        // starts at the first byte.
        in2.skip(src_offset);
        // Mode "rw" creates the destination when it is missing and keeps its existing content,
        // unlike FileOutputStream opened on a path, which would truncate it.
        RandomAccessFile file2 = new RandomAccessFile(dstFilename,"rw");
        file2.seek(dst_offset);
        // The stream writes through the same file descriptor, so its first write happens at the
        // position set by the seek above.
        OutputStream out2 = new FileOutputStream(file2.getFD());
        byte[] x2 = new byte[1024];
        int total = src_len;
        // Reads at most 1024 bytes per pass and stops as soon as the source is exhausted; for
        // example src_len 2500 is copied as 1024, 1024 and 452 bytes.
        while (total > 0)
        {
          int chunk = 1024;
          if (total < chunk)
            chunk = total;
          int len2 = in2.read(x2,0,chunk);
          if (len2 <= 0)
            break;
          out2.write(x2,0,len2);
          total -= chunk;
        }
        out2.close();
        in2.close();
    } catch (IOException e) {
      return false;
    }
    return true;
    }

    /**
     * Resolves both the working folder and folder/izd_<id> to canonical paths and accepts the id
     * only when the resulting file sits directly inside that folder. An id containing a path
     * separator, such as "12/x", yields a parent of izd_12 rather than the folder, so it returns
     * false; an IOException during resolution also returns false. Every file operation below that
     * builds a path from an id checks this first.
     */
    private boolean isInFolder(String IdExamen) {
    try {
        File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder()).getCanonicalFile();
        File target = new File(base, "izd_" + IdExamen).getCanonicalFile();
        return base.equals(target.getParentFile());
    } catch (IOException e) {
        return false;
    }
    }

    /**
     * Merges a pending .caf.tail file into the matching .caf: when both exist, the tail is
     * appended after the current end of the .caf and then deleted. Ids that fail isInFolder return
     * without touching anything. It is called before launching the recorder and before converting
     * for sending, so both see the complete recording.
     */
    private void CheckTail(String IdExamen) {
    if (!isInFolder(IdExamen))
      return;
    String CafExtension = ".caf";
    String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + CafExtension;
    File caffile = new File(FileName);
    int CAFDetected = 0;
    if (caffile.exists())
      CAFDetected = 1;
    String TailExtension = ".caf.tail";
    FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + TailExtension;
    File tailfile = new File(FileName);
    int TAILDetected = 0;
    if (tailfile.exists())
      TAILDetected = 1;
    if (CAFDetected == 1 && TAILDetected == 1) {
      // The tail is deleted only when CopyBytes returns true, so a failed copy leaves both files
      // for a later attempt. The int casts hold only for files below 2^31 bytes.
      if (CopyBytes("/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + TailExtension, 0, (int)tailfile.length(), "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + CafExtension, (int)caffile.length()))
        tailfile.delete();
    }
    }

    /**
     * Companion-file flags set by CheckFilesToSend for the current IdExamen; send reads them after
     * each upload to decide which extension to send next.
     */
    private int BARDetected;
    private int TXTDetected;
    private int URIDetected;
    /**
     * Inspects the files of the exam held in the singleton's IdExamen: records whether .bar, .txt
     * and .uri exist, and if a .local row file exists, reads it whole and sets IdTypeDoc from its
     * sixth field. Must run before doSend or createtmp, because send chains on these flags and
     * createtmp sends IdTypeDoc to the server.
     */
    private void CheckFilesToSend() {
    String IdExamen = MyApplication.getInstance().getIdExamen();
    String Extension = ".bar";
    String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + Extension;
    File file = new File(FileName);
    if (file.exists())
      BARDetected = 1;
    else
      BARDetected = 0;
    Extension = ".txt";
    FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + Extension;
    file = new File(FileName);
    if (file.exists())
      TXTDetected = 1;
    else
      TXTDetected = 0;
    Extension = ".uri";
    FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + Extension;
    file = new File(FileName);
    if (file.exists())
      URIDetected = 1;
    else
      URIDetected = 0;
    Extension = ".local";
    FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + Extension;
    file = new File(FileName);
    if (file.exists()) {
      try {
        RandomAccessFile SoundRafTxt = new RandomAccessFile(FileName,"r");
        // The whole .local file is read into one buffer sized from its length, and new String
        // decodes it with the platform default charset.
        byte buffer[] = new byte[(int)file.length()];
        SoundRafTxt.read(buffer);
        SoundRafTxt.close();
        String myrow = new String(buffer);
        // In the row layout onStart writes (last name, first name, date, status, id, type), the
        // sixth field is the document type taken from the chosen list entry.
        MyApplication.getInstance().setIdTypeDoc(MyApplication.getInstance().extract2(myrow,6));
      } catch (IOException e) {
      }
    }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The optional URI extra is read before anything else; when present it becomes the
        // singleton's URI, otherwise the previous value is kept.
        Intent intent = getIntent();
        String message = intent.getStringExtra("com.evvetix.evvetix.URI");
        super.onCreate(savedInstanceState);
        // These assignments run on every creation, so they reset server and credentials before the
        // configuration files below get a chance to override the server.
        MyApplication.getInstance().setServer(TargetServer);
        MyApplication.getInstance().setUsername(TargetUsername);
        MyApplication.getInstance().setPassword(TargetPassword);
        if (message != null) {
          MyApplication.getInstance().setURI(message);
        }
        setContentView(R.layout.main);
        myListView = (ListView) findViewById(R.id.myListView);  
        // Forces a white background on the root content view regardless of theme.
        findViewById(android.R.id.content).setBackgroundColor(Color.argb(255, 255, 255, 255));
        Button cmdRefresh = (Button)findViewById(R.id.cmdRefresh);  
        cmdRefresh.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                // An empty folder means standalone mode has not been prepared, so doFirstList only
                // shows the instruction row; otherwise AskedListFlag is raised so the next list
                // result in phase 6 may offer to send the ready recordings.
                if (MyApplication.getInstance().getFolder().length() == 0) {
                  // En mode autonome, il faut choisir un dossier
                  handler.postDelayed(doFirstList, 100);
                } else {
                  MyApplication.getInstance().setAskedListFlag(1);
                  startUpdateList(0);
                }
            }  
        });  
        // The New button clears everything a previous scan or name entry left behind, then takes
        // one of three routes: the barcode scanner when BarCode is on, the URI edit screen when
        // EditURI is on, otherwise the document-type list.
        Button cmdNew = (Button)findViewById(R.id.cmdNew);  
        cmdNew.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                MyApplication.getInstance().setRefreshInProgress(0);
                MyApplication.getInstance().setBarCodeReadContent("");
                MyApplication.getInstance().setBarCodeReadFormat("");
                MyApplication.getInstance().setBarCodeCanceled(0);
                MyApplication.getInstance().setLastNameRead("");
                MyApplication.getInstance().setFirstNameRead("");
                if (MyApplication.getInstance().getBarCode() == 1) {
                  MyApplication.getInstance().setURI("");
                  doScan();
                } else if (MyApplication.getInstance().getEditURI() == 1) {
                  MyApplication.getInstance().setURI("");
                  // EditedURI tells onStart, when the user comes back from the edit screen, to
                  // open the document-type list next.
                  MyApplication.getInstance().setEditedURI(1);
                  handler.postDelayed(doAskEditURI, 100);
                } else {
                  handler.postDelayed(doAskNewTypedoc, 100);
                }
            }  
        });  
        Button cmdMenu = (Button)findViewById(R.id.cmdMenu);  
        cmdMenu.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {
                // Posting rather than calling directly lets the click handler return before the
                // configuration activity is started.
                handler.postDelayed(doAskConfig, 100);
            }  
        });  
       
        aa = new ArrayAdapter<String>(this, R.layout.todolist_item, todoItems);  
        myListView.setAdapter(aa);  
        // Stores the touch X as a percentage of the screen width, then returns false so the list
        // still receives the touch and fires its click; for example x = 1000 on a 1080-pixel
        // screen gives 92, which the click handler treats as the right edge.
        myListView.setOnTouchListener(new View.OnTouchListener() {  
            public boolean onTouch(View arg0, MotionEvent arg1) {  
                touchPositionX = (int)arg1.getX();
                int screen_width = getResources().getDisplayMetrics().widthPixels;
                MyApplication.getInstance().setLastX(touchPositionX * 100 / screen_width);
                return false;  
            }  
        });  
        // Clicks on rows whose fourth field is empty, such as message rows like "(Veuillez
        // patienter SVP)", are ignored. A click past 88 percent of the width asks to delete the
        // exam's local files; any other click on a status starting with R or r opens the recorder.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            public void onItemClick(AdapterView<?> _av, View _v, int _index, long arg3) {  
                String ligne = MyApplication.getInstance().WLGet(_index);
                String status = MyApplication.getInstance().extract2(ligne,4);
                if (!status.equals("")) {
                  if (MyApplication.getInstance().getLastX() > 88) {
                    // Click extreme droit : confirmer la suppession
                    MyApplication.getInstance().setIndex(_index);
                    Context context = EvvetixActivity.this;
                    String title = "Question";
                    String message = "Supprimer les fichiers présents sur l'appareil ?";
                    String button1String = "Oui";
                    String button2String = "Non";
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle(title);
                    ad.setMessage(message);
                    ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          // Suppression des fichiers
                          String ligne = MyApplication.getInstance().WLGet(MyApplication.getInstance().getIndex());
                          String IdExamen = MyApplication.getInstance().extract2(ligne,5);
                          // Il faut reconstruire la liste en l'état avec un '(Effacement en cours)' en tête
                          todoItems.clear();
                          WLClear();
                          todoItems.add(0,"(Effacement en cours "+IdExamen+")");
                          WLAdd(0,"(Effacement en cours "+IdExamen+")");
                          aa.notifyDataSetChanged();
                          // Supprime les fichiers
                          if (isInFolder(IdExamen))
                            MyApplication.getInstance().SupprimeFichiers(IdExamen);
                          // Relance la liste
                          handler.postDelayed(doFirstList, 100);
                        }
                    });
                    ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                       }
                    });
                    ad.setCancelable(true);
                    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    ad.show();
                  } else
                  switch (status.charAt(0)) {
                    case 'R':
                    case 'r':
                      // Enregistrement
                      MyApplication.getInstance().setIndex(_index);
                      handler.postDelayed(doCallRecorder, 100);
                      break;
                    default:
                      break;
                  }
                }
            }  
        });

        // Fichier de parametrage serveur
        String ConfigServerPath = "/EvvetixWL/ConfigServer.txt";
        // The first line of ConfigServer.txt replaces the server set above; when the file is
        // missing it is created with the built-in server and ConfigServerCreated is raised.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigServerPath);
        if (file.exists()) {
          try {
            // Opened in "rw" mode even though only its first line is read.
            RandomAccessFile rafr = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigServerPath,"rw");
            MyApplication.getInstance().setServer(rafr.readLine());
            rafr.close();
          } catch (IOException e) {
          }
        } else {
          // Le fichier de parametrage serveur est absent. Il faut le creer avec le serveur par defaut
          try {
            // mkdirs creates the settings folder itself, which later files in this method and the
            // recordings rely on.
            file.getParentFile().mkdirs();
            file.createNewFile();
            RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigServerPath,"rw");
            // Truncates before writing so the file holds only the server address.
            rafw.setLength(0);
            rafw.writeBytes(TargetServer);
            rafw.close();
            ConfigServerCreated = 1;
          } catch (IOException e) {
          }
        }
        
        // En mode "h", login vide, affichage standard et liste 1
        if (MyApplication.getInstance().getApplicationMode().equals("h")) {
          MyApplication.getInstance().setEmptyLogin(true);
          MyApplication.getInstance().setDisplayType(0);
          MyApplication.getInstance().setChoixListe("1");
        } else {
        
        // Verifier si le parametre EmptyLogin est present
        String ConfigEmptyLoginPath = "/EvvetixWL/ConfigEmptyLogin.txt";
        // For EmptyLogin, DisplayType, EditURI, BarCode and DynaReco only the existence of the
        // file counts; its content is never read.
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEmptyLoginPath);
        if (file.exists()) {
          MyApplication.getInstance().setEmptyLogin(true);
        }

        // Verifier si le parametre DisplayType est present
        String ConfigDisplayTypePath = "/EvvetixWL/ConfigDisplayType.txt";
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDisplayTypePath);
        if (file.exists()) {
          MyApplication.getInstance().setDisplayType(1);
        }
        
        // Fichier de parametrage EditedUri
        String ConfigEditURIPath = "/EvvetixWL/ConfigEditURI.txt";
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEditURIPath);
        if (file.exists()) {
          MyApplication.getInstance().setEditURI(1);
        }
        // Si le fichier de parametrage serveur vient d'etre cree, il faut forcer le parametre EditURI
        if (ConfigServerCreated == 1) {
          MyApplication.getInstance().setEditURI(1);
          try {
            file.createNewFile();
            RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigEditURIPath,"rw");
            rafw.setLength(0);
            rafw.writeBytes("1");
            rafw.close();
            ConfigServerCreated = 1;
          } catch (IOException e) {
          }
        }
        
        // Fichier de parametrage BarCode
        String ConfigBarCodePath = "/EvvetixWL/ConfigBarCode.txt";
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigBarCodePath);
        if (file.exists()) {
          MyApplication.getInstance().setBarCode(1);
        }
        
        // Fichier de parametrage DynaReco
        String ConfigDynaRecoPath = "/EvvetixWL/ConfigDynaReco.txt";
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoPath);
        if (file.exists()) {
          MyApplication.getInstance().setDynaRecoConf(1);
        }
        
        // Fichier de parametrage ConfigListChoice
        String ConfigListChoicePath = "/EvvetixWL/ConfigListChoice.txt";
        // The first line of ConfigListChoice.txt becomes ChoixListe, which startUpdateList sends
        // as the list command.
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigListChoicePath);
        if (file.exists()) {
          try {
            RandomAccessFile rafr = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigListChoicePath,"rw");
            MyApplication.getInstance().setChoixListe(rafr.readLine());
            rafr.close();
          } catch (IOException e) {
          }
        }

        }



        // Parametrage de l'identifiant du telephone
        final String m_szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID becomes the UUID when present. Otherwise a 16-character substitute is built:
        // "35", then one digit per Build field (the last digit of that field's length, 13 fields
        // in all), then "0"; a BOARD value 7 characters long contributes the digit 7.
        if (m_szAndroidID != null) {
          MyApplication.getInstance().setUUID(m_szAndroidID);
        } else {
          // [35] + [BOARD] + [BRAND] + [CPU_ABI] + [DEVICE] + [DISPLAY] + [HOST] + [ID] + [MANUFACTURER]
          //        + [MODEL] + [PRODUCT] + [TAGS] + [TYPE] + [USER] + [0]
          String m_szDevIDShort = "35" + (Build.BOARD.length()%10) + (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10) + "0";
          MyApplication.getInstance().setUUID(m_szDevIDShort);
        }

        // Parametrage du serveur DynaReco
        String ConfigDynaRecoServerPath = "/EvvetixWL/ConfigDynaRecoServer.txt";
        // The first line of ConfigDynaRecoServer.txt, when the file exists, becomes the DynaReco
        // server.
        file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoServerPath);
        if (file.exists()) {
          try {
            RandomAccessFile rafr = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ConfigDynaRecoServerPath,"rw");
            MyApplication.getInstance().setDynaRecoServer(rafr.readLine());
            rafr.close();
          } catch (IOException e) {
          }
        }

        // Initialisation
        handler.postDelayed(doFirstList, 500);
  }

    /**
     * Launches the recorder for the row stored by the click handler: reads last name, first name,
     * status, id and type from fields 1, 2, 4, 5 and 6, merges any pending tail, and starts
     * RecorderActivity for a result. It proceeds only when the id is non-empty, the status starts
     * with uppercase R and the id passes isInFolder; an empty last name is replaced by "sans nom".
     * The values go both into the intent extras and into the singleton, where the send chain reads
     * IdExamen later.
     */
    public void callRecorder() {
      // Recupere l'objet sur lequel on a clique
      String ligne = MyApplication.getInstance().WLGet(MyApplication.getInstance().getIndex());
      // Recuperer l'identifiant examen
      String LastName = MyApplication.getInstance().extract2(ligne,1);
      String FirstName = MyApplication.getInstance().extract2(ligne,2);
      String TypeDoc = MyApplication.getInstance().extract2(ligne,4);
      String IdExamen = MyApplication.getInstance().extract2(ligne,5);
      String Etape = MyApplication.getInstance().extract2(ligne,6);
      CheckTail(IdExamen);
      if (IdExamen.length() > 0 && TypeDoc.indexOf("R") == 0 && isInFolder(IdExamen)) {
        if (LastName.equals(""))
          LastName = "sans nom";
        // Launch Recorder Activity
        MyApplication.getInstance().setIdExamen(IdExamen);
        MyApplication.getInstance().setFirstName(FirstName);
        MyApplication.getInstance().setLastName(LastName);
        Bundle bundle = new Bundle();
        bundle.putString("IdExamen",IdExamen);
        bundle.putString("IdTypeDoc",Etape);
        bundle.putString("FirstName",FirstName);
        bundle.putString("LastName",LastName);
        Intent intent = new Intent(this, RecorderActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent,RECORDER_SUB_ACTIVITY);  
      }
    }

    /**
     * Same launch as callRecorder, but the row comes from AutoClick, which onStart fills after a
     * new id has been created. AutoClick is cleared first so the automatic launch happens only
     * once, even when the checks below reject the row.
     */
    public void callRecorderAuto() {
      // Reloger en mode auto
      String ligne = MyApplication.getInstance().getAutoClick();
      if (ligne.length() > 0) {
        MyApplication.getInstance().setAutoClick("");
        // Recuperer l'identifiant examen
        String LastName = MyApplication.getInstance().extract2(ligne,1);
        String FirstName = MyApplication.getInstance().extract2(ligne,2);
        String TypeDoc = MyApplication.getInstance().extract2(ligne,4);
        String IdExamen = MyApplication.getInstance().extract2(ligne,5);
        String Etape = MyApplication.getInstance().extract2(ligne,6);
        CheckTail(IdExamen);
        if (IdExamen.length() > 0 && TypeDoc.indexOf("R") == 0 && isInFolder(IdExamen)) {
          if (LastName.equals(""))
            LastName = "sans nom";
          // Launch Recorder Activity
          MyApplication.getInstance().setIdExamen(IdExamen);
          MyApplication.getInstance().setFirstName(FirstName);
          MyApplication.getInstance().setLastName(LastName);
          Bundle bundle = new Bundle();
          bundle.putString("IdExamen",IdExamen);
          bundle.putString("IdTypeDoc",Etape);
          bundle.putString("FirstName",FirstName);
          bundle.putString("LastName",LastName);
          Intent intent = new Intent(this, RecorderActivity.class);
          intent.putExtras(bundle);
          startActivityForResult(intent,RECORDER_SUB_ACTIVITY);  
        }
      }
    }

    /**
     * Converts a recording to AMR for upload. The .caf, without its AudioRecorder.HEADER bytes,
     * and then an optional .2caf are written into one .raw file with each byte pair swapped, which
     * reverses the byte order of every 16-bit sample. The .raw is encoded by AmrInputStream into
     * .amr; when a second part existed, a "cut2" marker and the byte length of the first part are
     * appended. On success the .caf and .2caf are recorded for deletion after upload, the .raw is
     * removed and a missing .urg is created with "Normal". Returns r as set before any
     * IOException.
     */
    private boolean Caf2Amr(String id) {
      boolean r = false;
      String caf2Filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + id + ".2caf";
      String cafFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + id + ".caf";
      String rawFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + id + ".raw";
      String amrFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + id + ".amr";
      String urgFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + id + ".urg";
      try {
        byte[] x2 = new byte[1024];
        File file2 = new File(rawFilename);
        file2.createNewFile();
        OutputStream out2 = new FileOutputStream(file2);
        InputStream in2 = new FileInputStream(cafFilename);
        // Skips the recorder's header so only sample data reaches the encoder.
        in2.skip(AudioRecorder.HEADER);
        int len2;
        int cutpos = 0;
        while (true) {
          len2 = in2.read(x2);
          if (len2 <= 0)
            break;
          int i2 = 0;
          // Swaps bytes two by two; a read of 1024 bytes gives 512 swaps, and an odd trailing byte
          // is written unchanged.
          while (i2+1 < len2) {
            byte v = x2[i2];
            x2[i2] = x2[i2+1];
            x2[i2+1] = v;
            i2 += 2;
          }
          out2.write(x2,0,len2);
          // cutpos accumulates the number of sample bytes from the first file, which is the
          // position where the second part starts in the .raw.
          cutpos += len2;
        }
        in2.close();
        if (new File(caf2Filename).exists()) {
          in2 = new FileInputStream(caf2Filename);
          in2.skip(AudioRecorder.HEADER);
          while (true) {
            len2 = in2.read(x2);
            if (len2 <= 0)
              break;
            int i2 = 0;
            while (i2+1 < len2) {
              byte v = x2[i2];
              x2[i2] = x2[i2+1];
              x2[i2+1] = v;
              i2 += 2;
            }
            out2.write(x2,0,len2);
          }
          in2.close();
        } else {
          // Without a second part, no cut marker is written and any .2caf path left from an
          // earlier conversion is cleared so send does not delete it.
          cutpos = 0;
          MyApplication.getInstance().setCaf2ToDelete("");
        }
        out2.close();

        InputStream inStream = new FileInputStream(rawFilename);
        // AmrInputStream reads raw samples from the .raw file and yields encoded AMR frames.
        AmrInputStream aStream = new AmrInputStream(inStream);
        File file = new File(amrFilename);
        file.createNewFile();
        OutputStream out = new FileOutputStream(file);
        // A fixed six-byte header is written before the encoded frames.
        out.write(0x23);
        out.write(0x21);
        out.write(0x41);
        out.write(0x4d);
        out.write(0x52);
        out.write(0x0a);
        byte[] x = new byte[1024];
        // Copies encoded frames until the stream reports -1.
        while (true) {
          int len = aStream.read(x);
          if (len < 0)
            break;
          out.write(x,0,len);
        }
        if (cutpos > 0) {
          // Splits cutpos into four bytes, most significant first; for example 70000 gives a = 0,
          // b = 1, c = 17, d = 112, since 70000 = 1*65536 + 17*256 + 112. The value counts sample
          // bytes before encoding, not a position in the AMR file.
          int a = cutpos / 0x1000000; cutpos -= a*0x1000000;
          int b = cutpos / 0x10000; cutpos -= b*0x10000;
          int c = cutpos / 0x100; cutpos -= c*0x100;
          int d = cutpos;
          out.write(0x63); // 'c'
          out.write(0x75); // 'u'
          out.write(0x74); // 't'
          out.write(0x32); // '2'
          out.write(a);
          out.write(b);
          out.write(c);
          out.write(d);
          MyApplication.getInstance().setCaf2ToDelete(caf2Filename);
        }
        out.close();
        aStream.close();
        // The .caf is marked for deletion only once the .amr exists; send removes it after a
        // complete upload.
        if (new File(amrFilename).exists()) {
          MyApplication.getInstance().setCafToDelete(cafFilename);
          new File(rawFilename).delete();
          r = true;
        }
        // A missing .urg is created with "Normal" so the send chain always has an .urg file to
        // send last.
        File ToCheckUrg = new File(urgFilename);
        if (!ToCheckUrg.exists()) {
          // Le fichier urg n'existe pas, il doit etre cree et initialise a Normal
          ToCheckUrg.createNewFile();
          RandomAccessFile RafUrg = new RandomAccessFile(urgFilename,"rw");
          RafUrg.writeBytes("Normal");
          RafUrg.close();
        }
      } catch (IOException e) {
      }
      return r;
    }
    
    /*
     * Call ZXing Barcode Scanner
     */
    private void doScan() {
      // Starts the scanner through IntentIntegrator; its result comes back to onActivityResult
      // under IntentIntegrator.REQUEST_CODE.
      IntentIntegrator.initiateScan(this);
    }
    
    /**
     * Runs after a successful scan and opens the document-type list, which uses the scanned
     * content stored in the singleton.
     */
    public void addBarCode() {
     handler.postDelayed(doAskNewTypedoc, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
        case RECORDER_SUB_ACTIVITY:
        if (resultCode == RESULT_OK) {
          // Retrieve the record count and error code
          int rec_count = data.getIntExtra("count",-1);
          int err_code = data.getIntExtra("err_code",-99);
          if (err_code == 0) {
            // The question is asked only for a successful recording with a non-zero count and no
            // pause request; AskedPauseFlag is reset below in every RESULT_OK case.
            if (rec_count != 0 && MyApplication.getInstance().getAskedPauseFlag() == 0) {
              // Ask user wether the voice memo is complete
              Context context = EvvetixActivity.this;
              String title = "Question";
              String message = "La dictée est-elle terminée?";
              String button1String = "Oui";
              String button2String = "Non";
              AlertDialog.Builder ad = new AlertDialog.Builder(context);
              ad.setTitle(title);  
              ad.setMessage(message);
              ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                  // Afficher Compression uniquement cette fois

                  todoItems.clear();
                  // The list shows a single progress row while conversion and upload run.
                  todoItems.add(0,"(Compression en cours)");
                  WLClear();
                  WLAdd(0,"(Compression en cours)");
                  aa.notifyDataSetChanged();

                  // Envoyer
                  MyApplication.getInstance().setExtension(".caf");
                  // Must run before any send step: it sets the companion flags and reads
                  // IdTypeDoc, which createtmp needs.
                  CheckFilesToSend();
                  // An id containing '-' is temporary and must be exchanged first; getlogon is
                  // used when no logon is known yet, and it chains to createtmp itself.
                  if (MyApplication.getInstance().getIdExamen().contains("-")) {
                    // Avant d'envoyer, il faut remplacer l'identifiant temporaire par l'identifiant definitif
                    if (MyApplication.getInstance().getNetworkLogon().length() > 0) {
                      handler.postDelayed(doCreatetmp, 100);
                    } else {
                      handler.postDelayed(doGetlogon, 100);
                    }
                  } else {
                    // Identifiant deja definitif, on peut directement envoyer
                    handler.postDelayed(doSend, 100);
                  }
                }
              });
              ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                 }
              });
              ad.setCancelable(true);
              ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
               }
              });
              ad.show();
            }
          }

          // Cleared here so a pause affects only the recording that just returned.
          MyApplication.getInstance().setAskedPauseFlag(0);
        }
        break;

        case IntentIntegrator.REQUEST_CODE:
        if (resultCode == RESULT_OK) {
          // IntentIntegrator extracts the scanned text and format name from the result intent.
          IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
          if (scanResult != null) {
            String content = scanResult.getContents();
            String formatname = scanResult.getFormatName();
            // handle scan result
            if (content != null) {
              MyApplication.getInstance().setBarCodeReadContent(content);
              MyApplication.getInstance().setBarCodeReadFormat(formatname);
              // The scanned text becomes the default last name only when no name was read yet;
              // cmdNew resets it to empty before each scan.
              if (MyApplication.getInstance().getLastNameRead().compareTo("") == 0) {
                MyApplication.getInstance().setLastNameRead(content);
              }
              // The longer delay leaves time for the scanner activity to close before the list
              // activity starts.
              handler.postDelayed(doAddBarCode, 500);
            }
          }
        } else
        if (resultCode == RESULT_CANCELED) {
          // onStart est deja passe : demander la recherche manuelle maintenant
          MyApplication.getInstance().setURI("");
          // A cancelled scan sends the user to manual URI entry, with EditedURI set so onStart
          // opens the document-type list afterwards.
          MyApplication.getInstance().setEditedURI(1);
          handler.postDelayed(doAskEditURI, 100);
        }
        break;
        
      }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestart() {
      super.onRestart();
    }

    @Override
    public void onStart() {
      // Runs on every return to this screen: resets the list view state, then either continues a
      // pending flow (cancelled scan, edited URI, or a newly created id that must be recorded at
      // once), and finally settles the login.
      super.onStart();
      // Initialiser la liste si on arrive d'une recherche manuelle
      MyApplication.getInstance().setListType(0);
      MyApplication.getInstance().setNetworkP2("");
      MyApplication.getInstance().setNetworkP3("");

      todoItems.clear();
      WLClear();
      aa.notifyDataSetChanged();

      // Si BarCodeCanceled alors demander une recherche manuelle
      if (MyApplication.getInstance().getCreatedId().equals("")) {
        if (MyApplication.getInstance().getBarCodeCanceled() == 1) {
          MyApplication.getInstance().setBarCodeCanceled(0);
          MyApplication.getInstance().setURI("");
          MyApplication.getInstance().setEditedURI(1);
          handler.postDelayed(doAskEditURI, 100);
        } else
        if (MyApplication.getInstance().getEditedURI() == 1) {
          // Fenetre de saisie reponse depuis autre activite
          MyApplication.getInstance().setEditedURI(0);
          handler.postDelayed(doAskNewTypedoc, 100);
        }
      } else {
        // Un identifiant vient d'etre cree : preparer l'enregistrement automatique
        StringBuffer raw = new StringBuffer();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final String sdate = sdf.format(new Date());
        // "kk" formats the hour from 1 to 24.
        final SimpleDateFormat sdf2 = new SimpleDateFormat("kk:mm", Locale.US);
        final String sdate2 = sdf2.format(new Date());
        // The created id is captured before being cleared below, since it names the files written
        // afterwards.
        final String negidexamen = MyApplication.getInstance().getCreatedId();
        raw.insert(0,"|");
        raw.insert(0,MyApplication.getInstance().extract2(MyApplication.getInstance().getChoice(),2));
        raw.insert(0,"|");
        raw.insert(0,MyApplication.getInstance().getCreatedId());
        raw.insert(0,"|");
        raw.insert(0,sdate2);
        raw.insert(0,"&nbsp;");
        raw.insert(0,MyApplication.getInstance().extract2(MyApplication.getInstance().getChoice(),4));
        raw.insert(0,"R:");
        raw.insert(0,"|");
        raw.insert(0,sdate);
        raw.insert(0,"|");
        raw.insert(0,MyApplication.getInstance().getFirstNameRead());
        raw.insert(0,"|");
        raw.insert(0,MyApplication.getInstance().getLastNameRead());
        // Choice and CreatedId are cleared so this branch runs only once per created id.
        MyApplication.getInstance().setChoice("");
        MyApplication.getInstance().setCreatedId("");
        // AutoClick makes the next phase-6 list result launch the recorder on this row through
        // callRecorderAuto.
        MyApplication.getInstance().setAutoClick(raw.toString());

        String Extension = ".local";
        String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + negidexamen + Extension;
        File file = new File(FileName);
        // Any previous .local for this id is replaced by the new row.
        if (file.exists())
          file.delete();
        try {
          file.createNewFile();
          RandomAccessFile rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + negidexamen + Extension,"rw");
          rafw.setLength(0);
          rafw.writeBytes(raw.toString());
          rafw.close();
          // Le code barre lu accompagne la dictee
          if (MyApplication.getInstance().getBarCodeReadContent().length() > 0) {
            rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + negidexamen + ".bar","rw");
            rafw.setLength(0);
            rafw.writeBytes(MyApplication.getInstance().getBarCodeReadContent() + "|" + MyApplication.getInstance().getBarCodeReadFormat());
            rafw.close();
          }
        } catch (IOException e) {
        }
      }
      
      // An empty username is replaced by __UUID__ followed by the device UUID. On the first start
      // this happens only when EmptyLogin is allowed; otherwise the login screen is opened.
      if (MyApplication.getInstance().getIsNotFirstLogin()) {
        // Ce n'est pas le premier lancement
        String s = MyApplication.getInstance().getUsername();
        if (s.length() == 0)
          MyApplication.getInstance().setUsername("__UUID__"+MyApplication.getInstance().getUUID());
      }
      else {

        MyApplication.getInstance().setIsNotFirstLogin(true);
        String s = MyApplication.getInstance().getUsername();
        if (s.length() == 0) {
          // Si le login vide est autorise, remplacer le login par __UUID__ suivi de l'identifiant Android du telephone
          if (MyApplication.getInstance().getEmptyLogin()) {
            MyApplication.getInstance().setUsername("__UUID__"+MyApplication.getInstance().getUUID());
          } else {
            // Le login n'est pas enregistre, il faut le demander
            handler.postDelayed(doAskLogonPwd, 500);
          }
        }
      }

    }

   /**
    * Opens the document-type list; ListActivity reads its inputs from the singleton.
    */
   private void askNewTypedoc() {
      // Display NewTypeDoc Activity
      Intent intent = new Intent(this, ListActivity.class);  
      startActivity(intent);  
    }
   
    /**
     * Opens the login screen; onStart posts this only on the first start when the username is
     * empty and EmptyLogin is off.
     */
    private void askLogonPwd() {
      // Display LogonPwd Activity
      Intent intent = new Intent(this, LoginActivity.class);
      startActivity(intent);  
    }

   /**
    * Opens the configuration screen from the menu button.
    */
   private void askConfig() {
          // Display Config Activity
          Intent intent = new Intent(this, ConfigActivity.class);  
          startActivity(intent);  
    }

   /**
    * Opens the URI edit screen; callers set EditedURI first so onStart opens the document-type
    * list when the user comes back.
    */
   private void askEditURI() {
        // Display EditURI Activity
        Intent intent = new Intent(this, EditURIActivity.class);  
        startActivity(intent);  
    }

    @Override
    public void onResume() {
      super.onResume();
      handler.postDelayed(doFirstList, 500);
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
    }
    
	@Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
      super.onStop();
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
    }

    /**
     * Backing list of the adapter; it is cleared and refilled together with the singleton's WL
     * list so that a row index means the same row in both.
     */
    ArrayList<String> todoItems = new ArrayList<String>();
    
    /**
     * Starts a network list refresh; the loop body runs exactly once for any idx. It shows a
     * waiting row, sets the list command from ChoixListe, and picks phase 1 when logon or
     * configuration is still missing, otherwise phase 4, before handing over to a background
     * thread.
     */
    private void startUpdateList(int idx) {
        
        for (int i = idx + 1; i < idx + 2; i++) {
          todoItems.clear();
          todoItems.add(0,"(Veuillez patienter SVP)");
          WLClear();
          WLAdd(0,"(Veuillez patienter SVP)");
          aa.notifyDataSetChanged();

		  MyApplication.getInstance().setNetworkCommand(MyApplication.getInstance().getChoixListe());
          MyApplication.getInstance().setNetworkP1("");
          if (MyApplication.getInstance().getNetworkLogon().equalsIgnoreCase("")) {
            MyApplication.getInstance().setNetworkPhase(1);
          } else if (MyApplication.getInstance().getConfiguration().equalsIgnoreCase("")) {
            MyApplication.getInstance().setNetworkPhase(1);
          } else { 
            MyApplication.getInstance().setNetworkPhase(4);
          }
          Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
          thread.start();
        }
    }

    // Need handler for callbacks to the UI thread
    private final Handler handler = new Handler();

    // Create runnable for posting
    private final Runnable doCallRecorder = new Runnable() { public void run() { 
    	callRecorder(); } } ;
       
    /**
     * Posted by updateGUI when a new id's row is waiting in AutoClick.
     */
    private final Runnable doCallRecorderAuto = new Runnable() { public void run() { 
    	callRecorderAuto(); } } ;
    
    private final Runnable doAddBarCode = new Runnable() { public void run() { 
      addBarCode(); } } ;
    	
    private final Runnable doAskNewTypedoc = new Runnable() { public void run() { 
          askNewTypedoc(); } } ;

    private final Runnable doAskLogonPwd = new Runnable() { public void run() { 
          askLogonPwd(); } } ;

    private final Runnable doAskConfig = new Runnable() { public void run() { 
        askConfig(); } } ;
        
    private final Runnable doAskEditURI = new Runnable() { public void run() { 
        askEditURI(); } } ;
    
    /**
     * Used as the body of a new Thread, not posted to the handler, so updateList's blocking HTTP
     * call stays off the UI thread.
     */
    private final Runnable doBackgroundThreadProcessing = new Runnable() { public void run() { 
      backgroundThreadProcessing(); } } ;

    /**
     * Posted from the worker thread so that updateGUI runs on the UI thread and may touch the
     * adapter and open dialogs.
     */
    private final Runnable doUpdateGUI = new Runnable() { public void run() { 
        updateGUI(); } } ;

    /**
     * doFinished, doGetlogon, doCreatetmp and doFinishtmp are posted to the handler but each
     * starts a new thread, keeping its HTTP exchange off the UI thread.
     */
    private final Runnable doFinished = new Runnable() { public void run() { 
      new Thread(null, new Runnable() { public void run() { finished(); } }, "Background").start(); } } ;

    private final Runnable doGetlogon = new Runnable() { public void run() { 
      new Thread(null, new Runnable() { public void run() { getlogon(); } }, "Background").start(); } } ;

    private final Runnable doCreatetmp = new Runnable() { public void run() { 
      new Thread(null, new Runnable() { public void run() { createtmp(); } }, "Background").start(); } } ;

    private final Runnable doFinishtmp = new Runnable() { public void run() { 
      new Thread(null, new Runnable() { public void run() { finishtmp(); } }, "Background").start(); } } ;

    private final Runnable doWaitmsg = new Runnable() { public void run() { 
      waitmsg(); } } ;

    /**
     * Created by doSend for each file sent and dismissed by send, finished, finishtmp or waitmsg.
     */
    ProgressDialog mProgressDialog;

    /**
     * Posted by the sending thread after each chunk, because the dialog may be updated only from
     * the UI thread; it reads the byte offset stored in the singleton's Bar.
     */
    private final Runnable doUpdateBar = new Runnable() { public void run() { 
      mProgressDialog.setProgress(MyApplication.getInstance().getBar()); } } ;

    private final Runnable doBackgroundSending = new Runnable() { public void run() { 
      send(); } } ;

    /**
     * Runs on the UI thread to prepare one upload: for a .caf it merges any tail and tries the AMR
     * conversion, switching the extension to .amr on success. The progress dialog is sized to the
     * chosen file length and shown only for audio files; companion files are sent without it. The
     * upload itself runs on a separate thread.
     */
    private final Runnable doSend = new Runnable() { public void run() { 
          String IdExamen = MyApplication.getInstance().getIdExamen();
          String Extension = MyApplication.getInstance().getExtension();
          if (Extension.equals(".caf")) {
            CheckTail(IdExamen);
            boolean r = Caf2Amr(IdExamen);
            if (r) {
              // CAF to AMR successfull, document will be sent in AMR
              Extension = ".amr";
              MyApplication.getInstance().setExtension(Extension);
            }
          }
          String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + Extension;
          MyApplication.getInstance().setBar(0);
          File file = new File(FileName);
          long TotalLength = file.length();
          Context context = EvvetixActivity.this;
          mProgressDialog = new ProgressDialog(context);
          mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          mProgressDialog.setTitle("Status");
          mProgressDialog.setMessage("Envoi de la dictée en cours...");
          // The maximum is the file length cast to int, matching the byte offsets send reports.
          mProgressDialog.setMax((int)TotalLength);
          if (Extension.equals(".caf") || Extension.equals(".amr"))
            mProgressDialog.show();
          Thread thread = new Thread(null, doBackgroundSending, "BackgroundSending");
          thread.start();
      	}
        } ;

    /**
     * Posted after every flow that ends by showing the list again.
     */
    private final Runnable doFirstList = new Runnable() { public void run() { 
      firstList();
    } } ;

    /**
     * Runs on a worker thread: performs one request through updateList when a network command is
     * set (firstList clears it so the stored base is replayed without a request), then hands the
     * result to updateGUI. Phases 2 and 5 are delayed one second so the waiting row stays visible
     * between the two requests of a redirect.
     */
    private void backgroundThreadProcessing() {
        if (MyApplication.getInstance().getNetworkCommand().length() > 0) {
          updateList(0);
        }
		// Si on n'est pas dans une phase transitoire, il faut mettre a jour l'affichage
		if (MyApplication.getInstance().getNetworkPhase() != 2 && MyApplication.getInstance().getNetworkPhase() != 5) {
          handler.post(doUpdateGUI);
        } else {
		  // Insertion d'un delai afin que le message ressemble a (Veuillez patienter SVP)
          handler.postDelayed(doUpdateGUI,1000);
        }
    }

    /**
     * Acts on the phase left by updateList. Phases 1 and 4 need nothing here; phases 2 and 5 start
     * another request on the redirect URL; phase 3 handles a getlogon or configuration reply;
     * phase 6 rebuilds the list and may start recording or sending.
     */
    private void updateGUI() {
        switch (MyApplication.getInstance().getNetworkPhase()) {
          case 1: // Phase 1 => Doit etre traitee a partir du code principal
          case 4: // Phase 4 => Doit etre traitee a partir du code principal
            break;
          case 2: // Phase 2 => Reprendre le traitement afin d'obtenir la reponse
		  case 5: // Phase 5 => Reprendre le traitement afin d'obtenir la reponse
            {
              new Thread(null, doBackgroundThreadProcessing, "Background").start();
            }
			break;
          case 3: // Phase 3 => Retour du getlogon ou du getconfiguration
            {
              todoItems.clear();
              WLClear();
              // A valid reply has a header line followed by one value line, each ending with a
              // newline; a value starting with '(' is an error text and is shown as the only row.
              String r = MyApplication.getInstance().getResult();
              if (MyApplication.getInstance().getNetworkLogon().equals("")) {
                if (nbrLignes(r) == 2) {
                  if (getLine0(r,0).equalsIgnoreCase("||command=getlogon||")) {
                    String t = html2asc(getLine0(r,1));
                    if (t.length() == 0)
                      t = "(getlogon ne retourne rien)";
                    if (t.charAt(0) == '(') {
                      todoItems.add(0,t);
                      WLAdd(0,t);
                      aa.notifyDataSetChanged();
                    } else {
                      // With the logon stored, the chain goes back to phase 1 to fetch the
                      // configuration, or to phase 4 when a configuration is already held, in a
                      // new background request.
                      MyApplication.getInstance().setNetworkLogon(t);
                      MyApplication.getInstance().setNetworkP1("");
                      if (MyApplication.getInstance().getConfiguration().equals(""))
                        MyApplication.getInstance().setNetworkPhase(1);
                      else
                        MyApplication.getInstance().setNetworkPhase(4);
                      new Thread(null, doBackgroundThreadProcessing, "Background").start();
                    }
                  } else {
                    todoItems.add(0,r);
                    WLAdd(0,r);
                    aa.notifyDataSetChanged();
                  }
                } else {
                  todoItems.add(0,r);
                  WLAdd(0,r);
                  aa.notifyDataSetChanged();
                }
              } else {
                // Configuration replies may have more than two lines; the whole reply, not only
                // its second line, is stored as the configuration.
                if (nbrLignes(r) >= 2) {
                  if (getLine0(r,0).equalsIgnoreCase("||command=configuration||")) {
                    String t = html2asc(getLine0(r,1));
                    if (t.length() == 0)
                      t = "(configuration ne retourne rien)";
                    if (t.charAt(0) == '(') {
                      todoItems.add(0,t);
                      WLAdd(0,t);
                      aa.notifyDataSetChanged();
                    } else {
                      MyApplication.getInstance().setConfiguration(r);
                      MyApplication.getInstance().setNetworkP1("");
                      MyApplication.getInstance().setNetworkPhase(4);
                      new Thread(null, doBackgroundThreadProcessing, "Background").start();
                    }
                  } else {
                    todoItems.add(0,r);
                    WLAdd(0,r);
                    aa.notifyDataSetChanged();
                  }
                } else {
                  todoItems.add(0,r);
                  WLAdd(0,r);
                  aa.notifyDataSetChanged();
                }
              }
            }
            break;
          // Rebuilds the list from a list reply or from the stored base, and finds the last two
          // rows ready to send. The expected header is ||command=<command>||; when the command is
          // empty, as in firstList, the first line is accepted whatever it holds.
          case 6: // Phase 6 => Retour du getlist de l'identifiant reseau ou du pool local
            {
              // Il faut initialiser la detection du prochain identifiant (meme s'il n'y en a pas)
              MyApplication.getInstance().setNextIdExamen("");
              MyApplication.getInstance().setNextNextIdExamen("");
              MyApplication.getInstance().setNextIdTypeDoc("");
              MyApplication.getInstance().setNextNextIdTypeDoc("");
              todoItems.clear();
              WLClear();
              String r = MyApplication.getInstance().getResult();
              if (nbrLignes(r) >= 1) {
                StringBuffer raw = new StringBuffer();
                raw.insert(0,"||");
                raw.insert(0,MyApplication.getInstance().getNetworkCommand());
                raw.insert(0,"||command=");
                String t = raw.toString();
                if (MyApplication.getInstance().getNetworkCommand().length() == 0)
                  t = getLine0(r,0);
                if (getLine0(r,0).equalsIgnoreCase(t)) {
                  // A reply with only its header line is an empty pool; it is still stored as the
                  // last base, and rows recorded locally are appended from AddLocal.
                  if (nbrLignes(r) <= 1) {
                    // Pool local vide, lecture possible de la derniere base stockee
                    MyApplication.getInstance().setLastBaseWL(r);
                    // Ajouter les (r)enseignes au modele de base stocke
                    String locaux = MyApplication.getInstance().getAddLocal();
                    if (locaux.length() > 0)
                      r += locaux;
                    int n = nbrLignes(r);
                    for (int i = 1; i < n; i++) {
                      todoItems.add(i-1,String.valueOf(i-1));
                      WLAdd(i-1,html2asc(getLine0(r,i)));
                      String t1 = MyApplication.getInstance().WLGet(i-1);
                      String status = MyApplication.getInstance().getLine2(t1,0);
                      if (status.charAt(0) == 'R' || status.charAt(0) == 'C' || status.charAt(0) == 'r' || status.charAt(0) == 'c') {
                        // Il faut verifier que le fichier est present avant de pouvoir le creer dans la file d'attente d'envoi
                        t1 = MyApplication.getInstance().WLGet(i-1);
                        t1 = MyApplication.getInstance().extract2(t1,5);
                        if (isInFolder(t1) && new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + t1 + ".caf").exists()) {
                          MyApplication.getInstance().setNextNextIdExamen(MyApplication.getInstance().getNextIdExamen());
                          MyApplication.getInstance().setNextIdExamen(t1);
                          t1 = MyApplication.getInstance().WLGet(i-1);
                          t1 = MyApplication.getInstance().extract2(t1,6);
                          MyApplication.getInstance().setNextNextIdTypeDoc(MyApplication.getInstance().getNextIdTypeDoc());
                          MyApplication.getInstance().setNextIdTypeDoc(t1);
                        }
                      }
                    }
                    aa.notifyDataSetChanged();
                  } else {
                    // When the reply has rows, its second line is checked first: an empty one is
                    // replaced by a message and one starting with '(' is shown as an error instead
                    // of a list.
                    t = html2asc(getLine0(r,1));
                    if (t.length() == 0)
                      t = "(liste ne retourne rien)";
                    if (t.charAt(0) == '(') {
                      todoItems.add(0,t);
                      WLAdd(0,t);
                      aa.notifyDataSetChanged();
                    } else {
                      // Lecture de la liste reseau
                      MyApplication.getInstance().setLastBaseWL(r);
                      // Ajouter les (r)enseignes au modele de base stocke
                      String locaux = MyApplication.getInstance().getAddLocal();
                      if (locaux.length() > 0)
                        r += locaux;
                      int n = nbrLignes(r);
                      // Same pass as for the empty pool: each ready row with an existing .caf
                      // shifts into NextIdExamen, pushing the previous one into NextNextIdExamen.
                      for (int i = 1; i < n; i++) {
                        todoItems.add(i-1,String.valueOf(i-1));
                        WLAdd(i-1,html2asc(getLine0(r,i)));
                        String t1 = MyApplication.getInstance().WLGet(i-1);
                        String status = MyApplication.getInstance().getLine2(t1,0);
                        if (status.charAt(0) == 'R' || status.charAt(0) == 'C' || status.charAt(0) == 'r' || status.charAt(0) == 'c') {
                          // Il faut verifier que le fichier est present avant de pouvoir le creer dans la file d'attente d'envoi
                          t1 = MyApplication.getInstance().WLGet(i-1);
                          t1 = MyApplication.getInstance().extract2(t1,5);
                          if (isInFolder(t1) && new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + t1 + ".caf").exists()) {
                            MyApplication.getInstance().setNextNextIdExamen(MyApplication.getInstance().getNextIdExamen());
                            MyApplication.getInstance().setNextIdExamen(t1);
                            t1 = MyApplication.getInstance().WLGet(i-1);
                            t1 = MyApplication.getInstance().extract2(t1,6);
                            MyApplication.getInstance().setNextNextIdTypeDoc(MyApplication.getInstance().getNextIdTypeDoc());
                            MyApplication.getInstance().setNextIdTypeDoc(t1);
                          }
                        }
                      }
                      aa.notifyDataSetChanged();
                    }
                  }
                } else {
                  // Reponse inattendue ou au retour d'un changement de liste
                  todoItems.add(0,r);
                  WLAdd(0,r);
                  aa.notifyDataSetChanged();
                }
              } else {
                // Reseau inaccessible ou panne mobile
                todoItems.add(0,r);
                WLAdd(0,r);
                aa.notifyDataSetChanged();
              }
              // A pending automatic recording takes priority over any sending offer.
              if (MyApplication.getInstance().getAutoClick().length() > 0) {
                handler.postDelayed(doCallRecorderAuto,500);
              } else
              if (MyApplication.getInstance().getAskedListFlag() == 1 && MyApplication.getInstance().getNextIdExamen().length() > 0) {
                if (MyApplication.getInstance().getAutoSend() == 0) {
                  // Ask user wether new situation can be sent
                  Context context = EvvetixActivity.this;
                  String title = "Question";
                  String message = "Envoyer les (r)enseignés?";
                  String button1String = "Oui";
                  String button2String = "Non";
                  AlertDialog.Builder ad = new AlertDialog.Builder(context);
                  ad.setTitle(title);  
                  ad.setMessage(message);
                  ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      // Answering yes raises AutoSend so the list refresh that follows the upload
                      // sends the next ready row without asking again.
                      MyApplication.getInstance().setAutoSend(1);
                      // Afficher Compression uniquement cette fois
                      todoItems.clear();
                      todoItems.add(0,"(Compression en cours)");
                      WLClear();
                      WLAdd(0,"(Compression en cours)");
                      aa.notifyDataSetChanged();
                      // Envoyer
                      MyApplication.getInstance().setNetworkP1("");
                      // The chosen row becomes the current exam; the .caf is sent first and
                      // CheckFilesToSend prepares the companion flags and document type.
                      MyApplication.getInstance().setIdExamen(MyApplication.getInstance().getNextIdExamen());
                      MyApplication.getInstance().setIdTypeDoc(MyApplication.getInstance().getNextIdTypeDoc());
                      MyApplication.getInstance().setExtension(".caf");
                      CheckFilesToSend();
                      if (MyApplication.getInstance().getIdExamen().contains("-")) {
                        // Avant d'envoyer, il faut remplacer l'identifiant temporaire par l'identifiant definitif
                        if (MyApplication.getInstance().getNetworkLogon().length() > 0)
                          handler.postDelayed(doCreatetmp, 100);
                        else
                          handler.postDelayed(doGetlogon, 100);
                      } else
                        // Identifiant deja definitif, on peut directement envoyer
                        handler.postDelayed(doSend, 100);
                    }
                  });
                  ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                     }
                  });
                  ad.setCancelable(true);
                  ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                   }
                  });
                  ad.show();
                } else {
                  // Afficher Compression uniquement cette fois
                  todoItems.clear();
                  todoItems.add(0,"(Compression en cours)");
                  WLClear();
                  WLAdd(0,"(Compression en cours)");
                  aa.notifyDataSetChanged();
                  // Envoyer automatiquement
                  MyApplication.getInstance().setNetworkP1("");
                  // Same preparation as the confirmed path: the ready row becomes the current exam
                  // and its upload starts from the .caf.
                  MyApplication.getInstance().setIdExamen(MyApplication.getInstance().getNextIdExamen());
                  MyApplication.getInstance().setIdTypeDoc(MyApplication.getInstance().getNextIdTypeDoc());
                  MyApplication.getInstance().setExtension(".caf");
                  CheckFilesToSend();
                  if (MyApplication.getInstance().getIdExamen().contains("-")) {
                    // Avant d'envoyer, il faut remplacer l'identifiant temporaire par l'identifiant definitif
                    if (MyApplication.getInstance().getNetworkLogon().length() > 0)
                      handler.postDelayed(doCreatetmp, 100);
                    else
                      handler.postDelayed(doGetlogon, 100);
                  } else
                    // Identifiant deja definitif, on peut directement envoyer
                    handler.postDelayed(doSend, 100);
                }
              }
              // S'il n'y a pas un deuxieme identifiant present, reinitialiser l'envoi automatique
              if (MyApplication.getInstance().getNextNextIdExamen().length() == 0)
                MyApplication.getInstance().setAutoSend(0);
              // The flag is consumed on every phase-6 pass so only a refresh that raised it can
              // start sending.
              MyApplication.getInstance().setAskedListFlag(0);
            }
          default: break;
        }
    }
    
    /**
     * Counts newline characters, so "a\nb\n" gives 2 while "a\nb" gives 1 and an empty string
     * gives 0; replies are therefore judged by their newline-terminated lines.
     */
    private int nbrLignes(String _buffer) {
      int text_length = _buffer.length();
      int count = 0;
      for (int i = 0; i < text_length; i++) {
        if (_buffer.charAt(i) == '\n') {
          count++;
        }
      }
      return count;
    }

    /**
     * Builds a TLS context with null key and trust managers, which makes it use the platform
     * defaults, and installs its factory for all later HttpsURLConnection instances. Callers run
     * it once per process, guarded by DefaultTrustInstalled in the singleton; any failure is only
     * printed.
     */
    private static void useDefaultTrustManagers() {
        // Install the system default trust managers
        try {
          SSLContext sc = SSLContext.getInstance("TLS");
          sc.init(null,null,new SecureRandom());
          HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    
    /**
     * Performs one GET for the current phase and moves the phase on. Phase 1 asks for the logon
     * or, once it is known, the configuration; phase 4 asks for the list; phases 2 and 5 call the
     * redirect URL found earlier. The reply body, or a parenthesized error text, is then scanned
     * for a redirect: when one is found phase 1 becomes 2 and 4 becomes 5, otherwise the text is
     * stored as Result and the phase becomes 3 or 6. The idx argument is not read.
     */
    public void updateList(int idx) {
      StringBuffer raw = new StringBuffer();
int responseCode;
      try {
        StringBuffer rawURL = new StringBuffer();
        
        switch (MyApplication.getInstance().getNetworkPhase()) {
          case 1: // Phase 1 => Demander les logins si on n'a pas encore ou la configuration
            if (MyApplication.getInstance().getNetworkLogon().equals("")) {
              // Inserting at the front builds the URL backwards; the result is
              // <server>/portail.iz?DoCommand?logon=&command=getlogon&p1=<P1>&p2=<username>&p3=<password>,
              // with username and password URL-encoded.
              rawURL.insert(0,URLEncoder.encode(MyApplication.getInstance().getPassword(), "UTF-8"));
              rawURL.insert(0,"&p3=");
              rawURL.insert(0,URLEncoder.encode(MyApplication.getInstance().getUsername(), "UTF-8"));
              rawURL.insert(0,"&p2=");
              rawURL.insert(0,MyApplication.getInstance().getNetworkP1());
              rawURL.insert(0,"/portail.iz?DoCommand?logon=&command=getlogon&p1=");
              rawURL.insert(0,MyApplication.getInstance().getServer());
            } else {
              // With a logon known, the request becomes
              // <server>/portail.iz?DoCommand?logon=<logon>&command=configuration&p1=<P1>&p2=<language>&p3=
              // with an empty p3.
              rawURL.insert(0,"&p3=");
              rawURL.insert(0,MyApplication.getInstance().getLanguage());
              rawURL.insert(0,"&p2=");
              rawURL.insert(0,MyApplication.getInstance().getNetworkP1());
              rawURL.insert(0,"&command=configuration&p1=");
              rawURL.insert(0,MyApplication.getInstance().getNetworkLogon());
              rawURL.insert(0,"/portail.iz?DoCommand?logon=");
              rawURL.insert(0,MyApplication.getInstance().getServer());
            }
            break;
          case 2: // Phase 2 => Utiliser l'URL Reseau
            rawURL.insert(0,MyApplication.getInstance().getNetworkURL());
            break;
          case 4: // Phase 4 => Demander la liste avec la configuration
            // Builds
            // <server>/portail.iz?DoCommand?logon=<logon>&command=<command>&p1=<P1>&p2=<P2>&p3=<P3>;
            // onStart clears P2 and P3 before each visit.
            rawURL.insert(0,MyApplication.getInstance().getNetworkP3());
            rawURL.insert(0,"&p3=");
            rawURL.insert(0,MyApplication.getInstance().getNetworkP2());
            rawURL.insert(0,"&p2=");
            rawURL.insert(0,MyApplication.getInstance().getNetworkP1());
            rawURL.insert(0,"&p1=");
            rawURL.insert(0,MyApplication.getInstance().getNetworkCommand());
            rawURL.insert(0,"&command=");
            rawURL.insert(0,MyApplication.getInstance().getNetworkLogon());
            rawURL.insert(0,"/portail.iz?DoCommand?logon=");
            rawURL.insert(0,MyApplication.getInstance().getServer());
            break;
          case 5: // Phase 5 => Utiliser l'URL Reseau
            rawURL.insert(0,MyApplication.getInstance().getNetworkURL());
            break;
          // Any other phase leaves the URL empty, so new URL throws MalformedURLException and the
          // result becomes the URL syntax error text.
          default:
		    break;
        }
        
        URL url = new URL(rawURL.toString());
        HttpURLConnection connection;
        if (url.getProtocol().toLowerCase().equals("https")) {
          if (MyApplication.getInstance().getDefaultTrustInstalled() == false) {
            useDefaultTrustManagers();
            MyApplication.getInstance().setDefaultTrustInstalled(true);
          }
            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
            https.setHostnameVerifier(DEFAULT_VERIFIER);
            connection = https;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        // Reads time out after 4 seconds and connects after 5; a timeout raises an IOException and
        // yields the unreachable-server text.
        connection.setReadTimeout(4000);
        connection.setConnectTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);

        // Starts the query
        responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
          InputStream input = connection.getInputStream();
          byte[] data = new byte[8192];
          int len;
          while (-1 != (len = input.read(data))) {
            // Each chunk read is decoded separately with the platform default charset and
            // appended.
            raw.append(new String(data, 0, len));
          }
          input.close();
        } else {
          // Non-200 replies become "(responseCode=N)"; the leading parenthesis is what updateGUI
          // uses to recognise an error text.
          raw.insert(0,")");
          raw.insert(0,responseCode);
          raw.insert(0,"(responseCode=");
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
        raw.insert(0,")");
        raw.insert(0,"Syntaxe d'URL erronée");
        raw.insert(0,"(");
      } catch (IOException e) {
        e.printStackTrace();
        raw.insert(0,")");
        raw.insert(0,"Serveur inaccessible");
        raw.insert(0,"(");
      }
          
      String content = raw.toString();
          
      // Rechercher une URL Reseau (target et p1) dans la reponse
      String _buffer = content;
      int text_length = _buffer.length();
      int count = 0;
      boolean p1found = false;
      boolean targetfound = false;
      int p1 = 0;
      int firstquote = 0;
      int lastquote = 0;
      StringBuffer s = new StringBuffer();
      StringBuffer p1b = new StringBuffer();
      for (int i = 0; i < text_length-13; i++) {
        if (_buffer.charAt(i) == 't' && _buffer.charAt(i+1) == 'a' && _buffer.charAt(i+2) == 'r' && _buffer.charAt(i+3) == 'g' && _buffer.charAt(i+4) == 'e' && _buffer.charAt(i+5) == 't') {
          targetfound = true;
        }
        if (_buffer.charAt(i) == '"' && firstquote != 0 && targetfound == true) {
          lastquote = i;
        }
        if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
          break;
        }
        if (firstquote != 0) {
          s.insert(count++,_buffer.charAt(i));
        }
        if (_buffer.charAt(i) == '"' && firstquote == 0 && targetfound == true) {
          firstquote = i;
        }
        if (_buffer.charAt(i) == 'p' && _buffer.charAt(i+1) == '1' && _buffer.charAt(i+2) == '=') {
          p1found = true;
          // Takes at most 10 digits after "p1=" and stops at the first non-digit; the digits are
          // kept as text in p1b.
          for (int j = 3; j < 3+10; j++) {
            if (_buffer.charAt(i+j) < '0' || _buffer.charAt(i+j) > '9')
              break;
            p1 = p1*10 + _buffer.charAt(i+j) - '0';
            p1b.insert(j-3,_buffer.charAt(i+j));
          }
        }
      }
      // All four markers found: the URL and P1 are stored so phase 2 or 5 calls that URL directly
      // on the next request.
      if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
        // Path found, goes to next step
        MyApplication.getInstance().setNetworkURL(s.toString());
        MyApplication.getInstance().setNetworkP1(p1b.toString());
        switch (MyApplication.getInstance().getNetworkPhase()) {
          case 1:
		    MyApplication.getInstance().setNetworkPhase(2);
		    break;
          case 4:
		    MyApplication.getInstance().setNetworkPhase(5);
		    break;
          default: break;
        }
      } else {
        // Path not found, goes to Result collection step
        MyApplication.getInstance().setResult(content);
        switch (MyApplication.getInstance().getNetworkPhase()) {
          case 1: case 2:
		    MyApplication.getInstance().setNetworkPhase(3);
		    break;
          case 4: case 5:
		    MyApplication.getInstance().setNetworkPhase(6);
		    break;
          default: break;
        }
      }
    }
    
    private String getLine0(String _buffer, int index_ligne) {
      return MyApplication.getInstance().getLine0(_buffer,index_ligne);
	}

    private String html2asc(String _buffer) {
      return MyApplication.getInstance().html2asc(_buffer);
	}

    private void WLClear() {
      MyApplication.getInstance().WLClear();
	}

    private void WLAdd(int idx,String s) {
      MyApplication.getInstance().WLAdd(idx,s);
	}
    
    /**
     * Runs on the sending thread and uploads izd_<id><extension> in 10 KiB chunks, each
     * Base64-encoded and POSTed as a form to StoreData2, or to StoreData once the server has
     * answered 501. A chunk counts as stored only when the reply equals the expected
     * acknowledgement; any other reply ends the loop with bytes left. A complete upload deletes
     * the file, and for audio also the .caf and .2caf, then moves to the next companion file or to
     * finishtmp; an incomplete one leaves every file in place and reloads the list.
     */
    public void send() {
          String IdExamen = MyApplication.getInstance().getIdExamen();
          int Offset = 0;
          // With 10240-byte chunks a 25000-byte file is sent as 10240, 10240 and 4520 bytes at
          // offsets 0, 10240 and 20480.
          long ChunkSize = 10*1024; // Chunk size in bytes, 10KB
          RandomAccessFile raf = null;
          boolean safemethodfailed = false;
          String Extension = MyApplication.getInstance().getExtension();
          String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + Extension;
          long TotalLength = new File(FileName).length();
          long ToSend = TotalLength;
          try {
            raf = new RandomAccessFile(FileName,"r");
          } catch (IOException e) {
          }
          // Offset and ToSend move only after an acknowledged chunk, so a 501 reply makes the next
          // pass resend the same chunk through StoreData.
          while (ToSend > 0) {
            int Length;
            if (ToSend > ChunkSize)
              Length = (int)ChunkSize;
            else
              Length = (int)ToSend;
            StringBuffer raw = new StringBuffer();
            String FileData = "";
            try {
              byte buffer[] = new byte[Length];
              // Each pass seeks to the current offset, so a resent chunk reads the same bytes
              // again.
              raf.seek(Offset);
              raf.read(buffer,0,Length);
              FileData = Base64.encodeBytes(buffer);
              // When the encoded length is not a multiple of four, 'A' characters are appended
              // until it is.
              switch (FileData.length() % 4) {
              case 1: FileData += "AAA"; break;
              case 2: FileData += "AA"; break;
              case 3: FileData += "A"; break;
              default:
                break;
              }
            } catch (IOException e) {
            }
            // PayloadA names the file and offset, PayloadB tags the chunk with device UUID, user
            // and id for StoreData2 only, and PayloadC carries sizes and data; the acknowledgement
            // check below depends on these exact lengths.
            String PayloadA = "path=default&idexamen=" + IdExamen + "&extension=" + Extension + "&offset=" + String.valueOf(Offset);
            String PayloadB = ",_UUID_" + MyApplication.getInstance().getUUID() + "_USER_" + MyApplication.getInstance().getUsernameInUse() + "_ID_" + IdExamen + "_END_";
            String PayloadC = "&length=" + String.valueOf(Length) + "&totallength=" + String.valueOf(TotalLength) + "&encoding=base64&data=" + FileData + "&submit=Store+data";
          try {
            StringBuffer rawURL = new StringBuffer();
            // StoreData2 is used until a 501 reply switches safemethodfailed on; after that every
            // chunk goes to StoreData without PayloadB.
            if (!safemethodfailed)
              rawURL.insert(0,"/portail.iz?StoreData2");
            else
              rawURL.insert(0,"/portail.iz?StoreData");
            rawURL.insert(0,MyApplication.getInstance().getServer());
                  URL url = new URL(rawURL.toString());
                  HttpURLConnection connection;
                  if (url.getProtocol().toLowerCase().equals("https")) {
                    if (MyApplication.getInstance().getDefaultTrustInstalled() == false) {
                      useDefaultTrustManagers();
                      MyApplication.getInstance().setDefaultTrustInstalled(true);
                    }
                      HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                      https.setHostnameVerifier(DEFAULT_VERIFIER);
                      connection = https;
                  } else {
                      connection = (HttpURLConnection) url.openConnection();
                  }
                  connection.setReadTimeout(4000);
                  connection.setConnectTimeout(5000);
                  connection.setRequestMethod("POST");
                  connection.setDoInput(true);
                  connection.setDoOutput(true);
                  // The three payload parts are written as one form body; the reply is read only
                  // after flushing.
                  OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                  writer.write(PayloadA);
                  if (!safemethodfailed)
                    writer.write(PayloadB);
                  writer.write(PayloadC);
                  writer.flush();
                  // Starts the query
                  int responseCode = connection.getResponseCode();
                  if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream input = connection.getInputStream();
                    byte[] data = new byte[8192];
                    int len;
                    while (-1 != (len = input.read(data))) {
                      raw.append(new String(data, 0, len));
                    }
                    input.close();
                  } else {
                    raw.insert(0,")");
                    raw.insert(0,responseCode);
                    raw.insert(0,"(responseCode=");
                  }
                  writer.close();

            } catch (MalformedURLException e) {
                  e.printStackTrace();
                  raw.insert(0,")");
                  raw.insert(0,"Syntaxe d'URL erronée");
                  raw.insert(0,"(");
            } catch (IOException e) {
                  e.printStackTrace();
                  raw.insert(0,")");
                  raw.insert(0,"Serveur inaccessible");
                  raw.insert(0,"(");
            }

            String content = raw.toString();
            String pl;
            if (!safemethodfailed) {
              // StoreData2 must echo the total payload length, or, when its reply contains a
              // comma, that length, a comma, the chunk offset and PayloadB. For example lengths
              // 60, 50 and 13700 at offset 10240 expect "13810" or "13810,10240" followed by
              // PayloadB. StoreData must echo the length of PayloadA plus PayloadC.
              long PayloadTotal = PayloadA.length() + PayloadB.length() + PayloadC.length();
              if (content.indexOf(",") == -1)
                pl = String.valueOf(PayloadTotal);
              else
                pl = String.valueOf(PayloadTotal) + "," + String.valueOf(Offset) + PayloadB;
            } else {
              long PayloadTotal = PayloadA.length() + PayloadC.length();
              pl = String.valueOf(PayloadTotal);
            }
            if (content.equals(pl)) {
              // Acknowledged: both counters move by the chunk length, so the loop ends when ToSend
              // reaches 0.
              Offset += Length;
              ToSend -= Length;
            } else
            if (content.indexOf("(responseCode=501)") >= 0 && !safemethodfailed)
              safemethodfailed = true;
            else
              break;
            try {
              // Bar holds the byte offset sent so far, read by doUpdateBar on the UI thread; the
              // short sleep yields between chunks.
              MyApplication.getInstance().setBar(Offset);
              handler.postDelayed(doUpdateBar,1);
              Thread.sleep(1);
            } catch (InterruptedException e) {
            }
          }
          if (raf != null)
          try {
            raf.close();
            // The uploaded file is deleted only after all its bytes were acknowledged.
            if (ToSend == 0)
              new File(FileName).delete();
            // For audio the recorded sources are deleted only after a complete upload; CafToDelete
            // is cleared in both cases so a later send does not reuse the path.
            if ((MyApplication.getInstance().getExtension().equals(".caf") || MyApplication.getInstance().getExtension().equals(".amr")) && !MyApplication.getInstance().getCafToDelete().equals("")) {
              if (ToSend == 0) {
                new File(MyApplication.getInstance().getCafToDelete()).delete();
                if (!MyApplication.getInstance().getCaf2ToDelete().equals(""))
                  new File(MyApplication.getInstance().getCaf2ToDelete()).delete();
              }
              MyApplication.getInstance().setCafToDelete("");
            }
          } catch (IOException e) {
          }
          if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
          // An interrupted upload stops the chain here and shows the list again, leaving the files
          // for a later attempt.
          if (ToSend > 0) {
            // Envoi interrompu : les fichiers restent sur l'appareil pour un prochain envoi
            handler.postDelayed(doFirstList, 100);
            return;
          }
          // After each companion file the next one is chosen in the order .bar, .txt, .uri, .urg,
          // skipping those CheckFilesToSend did not find; after audio with only .txt present the
          // chain is .amr, .txt, .urg.
          if (!MyApplication.getInstance().getExtension().equals(".caf") && !MyApplication.getInstance().getExtension().equals(".amr")) {
            if (MyApplication.getInstance().getExtension().equals(".bar")) {
              if (TXTDetected == 1) {
                MyApplication.getInstance().setExtension(".txt");
                handler.postDelayed(doSend, 100);
              } else
              if (URIDetected == 1) {
                MyApplication.getInstance().setExtension(".uri");
                handler.postDelayed(doSend, 100);
              } else {
                MyApplication.getInstance().setExtension(".urg");
                handler.postDelayed(doSend, 100);
              }
            } else
            if (MyApplication.getInstance().getExtension().equals(".txt")) {
              if (URIDetected == 1) {
                MyApplication.getInstance().setExtension(".uri");
                handler.postDelayed(doSend, 100);
              } else {
                MyApplication.getInstance().setExtension(".urg");
                handler.postDelayed(doSend, 100);
              }
            } else
            if (MyApplication.getInstance().getExtension().equals(".uri")) {
                MyApplication.getInstance().setExtension(".urg");
                handler.postDelayed(doSend, 100);
            } else {
              // After the .urg, P1 is cleared for a direct finishtmp request, and the waiting row
              // is shown 100 ms earlier so it appears before finishtmp starts.
              MyApplication.getInstance().setNetworkP1("");
              handler.postDelayed(doFinishtmp, 200);
              handler.postDelayed(doWaitmsg, 100);
            }
          } else {
            // After the audio, the first companion file present is sent next; the .urg is sent in
            // every case, being the last step.
            if (BARDetected == 1) {
              MyApplication.getInstance().setExtension(".bar");
              handler.postDelayed(doSend, 100);
            } else 
            if (TXTDetected == 1) {
              MyApplication.getInstance().setExtension(".txt");
              handler.postDelayed(doSend, 100);
            } else
            if (URIDetected == 1) {
              MyApplication.getInstance().setExtension(".uri");
              handler.postDelayed(doSend, 100);
            } else {
              MyApplication.getInstance().setExtension(".urg");
              handler.postDelayed(doSend, 100);
            }
          }
    }
    
    /**
     * Runs on a worker thread after finishtmp: dismisses the progress dialog, sends the finished
     * command for the current exam, and follows a redirect once by reposting itself. It ends by
     * raising AskedListFlag and reloading the list, so a further ready row can be offered for
     * sending.
     */
    private void finished() {
     String IdExamen = MyApplication.getInstance().getIdExamen();
     StringBuffer raw = new StringBuffer();
     if (mProgressDialog.isShowing())
       mProgressDialog.dismiss();
int responseCode;
     try {
       StringBuffer rawURL = new StringBuffer();
       // The direct request is
       // <server>/portail.iz?DoCommand?logon=<logon>&command=finished&p1=&p2=&p3=<id>; with P1
       // set, the stored redirect URL is called instead.
       if (MyApplication.getInstance().getNetworkP1().equals("")) {
         rawURL.insert(0,"&p3=");
         rawURL.insert(0,IdExamen);
         rawURL.insert(0,"&command=finished&p1=&p2=");
         rawURL.insert(0,MyApplication.getInstance().getNetworkLogon());
         rawURL.insert(0,"/portail.iz?DoCommand?logon=");
         rawURL.insert(0,MyApplication.getInstance().getServer());
       } else {
         rawURL.insert(0,MyApplication.getInstance().getNetworkURL());
       }
       URL url = new URL(rawURL.toString());
       HttpURLConnection connection;
       if (url.getProtocol().toLowerCase().equals("https")) {
         if (MyApplication.getInstance().getDefaultTrustInstalled() == false) {
           useDefaultTrustManagers();
           MyApplication.getInstance().setDefaultTrustInstalled(true);
         }
         HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
         https.setHostnameVerifier(DEFAULT_VERIFIER);
         connection = https;
       } else {
         connection = (HttpURLConnection) url.openConnection();
       }
       connection.setReadTimeout(4000);
       connection.setConnectTimeout(5000);
       connection.setRequestMethod("GET");
       connection.setDoInput(true);

       // Starts the query
       responseCode = connection.getResponseCode();
       if (responseCode == HttpURLConnection.HTTP_OK) {
         InputStream input = connection.getInputStream();
         byte[] data = new byte[8192];
         int len;
         while (-1 != (len = input.read(data))) {
           raw.append(new String(data, 0, len));
         }
         input.close();
       } else {
         raw.insert(0,")");
         raw.insert(0,responseCode);
         raw.insert(0,"(responseCode=");
       }
     } catch (MalformedURLException e) {
       e.printStackTrace();
       raw.insert(0,")");
       raw.insert(0,"Syntaxe d'URL erronée");
       raw.insert(0,"(");
     } catch (IOException e) {
       e.printStackTrace();
       raw.insert(0,")");
       raw.insert(0,"Serveur inaccessible");
       raw.insert(0,"(");
     }
         
     String content = raw.toString();

     // The reply is scanned for a redirect only after a direct request; a reply to a redirect goes
     // straight to the list reload.
     if (MyApplication.getInstance().getNetworkP1().equals("")) {
            String _buffer = content;
            int text_length = _buffer.length();
            int count = 0;
            boolean p1found = false;
            boolean targetfound = false;
            int p1 = 0;
            int firstquote = 0;
            int lastquote = 0;
            StringBuffer s = new StringBuffer();
            StringBuffer p1b = new StringBuffer();
            // Same redirect scan as in updateList: the quoted text after "target" becomes the URL
            // and up to 10 digits after "p1=" become P1.
            for (int i = 0; i < text_length-13; i++) {
              if (_buffer.charAt(i) == 't' && _buffer.charAt(i+1) == 'a' && _buffer.charAt(i+2) == 'r' && _buffer.charAt(i+3) == 'g' && _buffer.charAt(i+4) == 'e' && _buffer.charAt(i+5) == 't') {
                targetfound = true;
              }
              if (_buffer.charAt(i) == '"' && firstquote != 0 && targetfound == true) {
                lastquote = i;
              }
              if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
                break;
              }
              if (firstquote != 0) {
                s.insert(count++,_buffer.charAt(i));
              }
              if (_buffer.charAt(i) == '"' && firstquote == 0 && targetfound == true) {
                firstquote = i;
              }
              if (_buffer.charAt(i) == 'p' && _buffer.charAt(i+1) == '1' && _buffer.charAt(i+2) == '=') {
                p1found = true;
                for (int j = 3; j < 3+10; j++) {
                  if (_buffer.charAt(i+j) < '0' || _buffer.charAt(i+j) > '9')
                    break;
                  p1 = p1*10 + _buffer.charAt(i+j) - '0';
                  p1b.insert(j-3,_buffer.charAt(i+j));
                }
              }
            }
            if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
              // Path found, goes to next step
              MyApplication.getInstance().setNetworkURL(s.toString());
              MyApplication.getInstance().setNetworkP1(p1b.toString());
              handler.postDelayed(doFinished, 100);
              return;
            } else {
              // Path not found, goes to Result collection step
              MyApplication.getInstance().setAskedListFlag(1);
              handler.postDelayed(doFirstList, 100);
              return;
            }
       } else {
         MyApplication.getInstance().setAskedListFlag(1);
         handler.postDelayed(doFirstList, 100);
         return;
       }
    }
    
    /**
     * Obtains a logon for the send chain from a worker thread. A redirect reply stores URL and P1
     * and reposts itself; otherwise P1 is cleared and a two-line reply with the getlogon header
     * either stores the logon and continues with createtmp, or shows its parenthesized error text.
     * Replies of any other shape leave the list unchanged and stop the chain.
     */
    private void getlogon() {
    StringBuffer raw = new StringBuffer();
int responseCode;
    try {
      StringBuffer rawURL = new StringBuffer();
      if (MyApplication.getInstance().getNetworkP1().equals("")) {
        rawURL.insert(0,URLEncoder.encode(MyApplication.getInstance().getPassword(), "UTF-8"));
        rawURL.insert(0,"&p3=");
        rawURL.insert(0,URLEncoder.encode(MyApplication.getInstance().getUsername(), "UTF-8"));
        // Builds
        // <server>/portail.iz?DoCommand?logon=&command=getlogon&p1=&p2=<username>&p3=<password>,
        // both values URL-encoded.
        rawURL.insert(0,"/portail.iz?DoCommand?logon=&command=getlogon&p1=&p2=");
        rawURL.insert(0,MyApplication.getInstance().getServer());
      } else {
        rawURL.insert(0,MyApplication.getInstance().getNetworkURL());
      }
      URL url = new URL(rawURL.toString());
      HttpURLConnection connection;
      if (url.getProtocol().toLowerCase().equals("https")) {
        if (MyApplication.getInstance().getDefaultTrustInstalled() == false) {
          useDefaultTrustManagers();
          MyApplication.getInstance().setDefaultTrustInstalled(true);
        }
        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        https.setHostnameVerifier(DEFAULT_VERIFIER);
        connection = https;
      } else {
        connection = (HttpURLConnection) url.openConnection();
      }
      connection.setReadTimeout(4000);
      connection.setConnectTimeout(5000);
      connection.setRequestMethod("GET");
      connection.setDoInput(true);

      // Starts the query
      responseCode = connection.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_OK) {
        InputStream input = connection.getInputStream();
        byte[] data = new byte[8192];
        int len;
        while (-1 != (len = input.read(data))) {
          raw.append(new String(data, 0, len));
        }
        input.close();
      } else {
        raw.insert(0,")");
        raw.insert(0,responseCode);
        raw.insert(0,"(responseCode=");
      }
      } catch (MalformedURLException e) {
      e.printStackTrace();
      raw.insert(0,")");
      raw.insert(0,"Syntaxe d'URL erronée");
      raw.insert(0,"(");
      } catch (IOException e) {
      e.printStackTrace();
      raw.insert(0,")");
      raw.insert(0,"Serveur inaccessible");
      raw.insert(0,"(");
      }
         
        String content = raw.toString();

        // Analyser si Reussi ou Doit utiliser l'URL Network

        String _buffer = content;
        int text_length = _buffer.length();
        int count = 0;
        boolean p1found = false;
        boolean targetfound = false;
        int p1 = 0;
        int firstquote = 0;
        int lastquote = 0;
        StringBuffer s = new StringBuffer();
        StringBuffer p1b = new StringBuffer();
        // Same redirect scan as in updateList, applied to the getlogon reply.
        for (int i = 0; i < text_length-13; i++) {
          if (_buffer.charAt(i) == 't' && _buffer.charAt(i+1) == 'a' && _buffer.charAt(i+2) == 'r' && _buffer.charAt(i+3) == 'g' && _buffer.charAt(i+4) == 'e' && _buffer.charAt(i+5) == 't') {
            targetfound = true;
          }
          if (_buffer.charAt(i) == '"' && firstquote != 0 && targetfound == true) {
            lastquote = i;
          }
          if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
            break;
          }
          if (firstquote != 0) {
            s.insert(count++,_buffer.charAt(i));
          }
          if (_buffer.charAt(i) == '"' && firstquote == 0 && targetfound == true) {
            firstquote = i;
          }
          if (_buffer.charAt(i) == 'p' && _buffer.charAt(i+1) == '1' && _buffer.charAt(i+2) == '=') {
            p1found = true;
            for (int j = 3; j < 3+10; j++) {
              if (_buffer.charAt(i+j) < '0' || _buffer.charAt(i+j) > '9')
                break;
              p1 = p1*10 + _buffer.charAt(i+j) - '0';
              p1b.insert(j-3,_buffer.charAt(i+j));
            }
          }
        }

        if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
              // Path found, goes to next step
              MyApplication.getInstance().setNetworkURL(s.toString());
              MyApplication.getInstance().setNetworkP1(p1b.toString());
              handler.postDelayed(doGetlogon, 100);
              return;
        } else {
              // Path not found, goes to Result collection step
              MyApplication.getInstance().setNetworkP1("");

                  String r = content;
                  if (nbrLignes(r) == 2) {
                    if (getLine0(r,0).equalsIgnoreCase("||command=getlogon||")) {
                      String t = html2asc(getLine0(r,1));
					  if (t.length() == 0)
					    t = "(getlogon ne retourne rien)";
                      if (t.charAt(0) == '(') {
                        final String error = t;
                        // The error is shown through runOnUiThread because this method runs on a
                        // worker thread and the adapter must change on the UI thread.
                        runOnUiThread(new Runnable() { public void run() {
                        todoItems.clear();
                        WLClear();
                        todoItems.add(0,error);
                        WLAdd(0,error);
                        aa.notifyDataSetChanged();
                        } });
                      } else {
                        MyApplication.getInstance().setNetworkLogon(t);
                        // Obtenir l'identifiant definitif
                        handler.postDelayed(doCreatetmp, 100);
                      }
                    }
                  }
        }
    }

    /**
     * Exchanges the temporary id for a definitive one on a worker thread. It first sends
     * createtmp2 with a tag in p3, then, if the reply is not two lines, retries once within the
     * same call with the plain createtmp command. A redirect reply reposts this method. On a valid
     * new id, renameLocal moves the local files to it and doSend starts the upload; otherwise an
     * error row is shown.
     */
    private void createtmp() {
     String IdTypeDoc = MyApplication.getInstance().getIdTypeDoc();
     boolean safemethodfailed = false;
     boolean retry = true;
     StringBuffer raw = new StringBuffer();
     // Each call makes at most two passes, since retry is set only while safemethodfailed is still
     // false.
     while (retry) {
       // Implementation de l'auto-retry
       retry = false;
       // The reply buffer is emptied before each pass so the fallback reply is not appended to the
       // first.
       raw.setLength(0);

       int responseCode;
       try {
         StringBuffer rawURL = new StringBuffer();
         if (MyApplication.getInstance().getNetworkP1().equals("")) {
           if (!safemethodfailed) {
             rawURL.insert(0,"&p3=");
             // p3 carries IdTypeDoc, a comma and the tag _UUID_<uuid>_USER_<user>_ID_<temporary
             // id>(<type>)_END_, URL-encoded; the reply must return the same tag.
             rawURL.insert(0,URLEncoder.encode(IdTypeDoc + ",_UUID_" + MyApplication.getInstance().getUUID() + "_USER_" + MyApplication.getInstance().getUsernameInUse() + "_ID_" + MyApplication.getInstance().getIdExamen() + "(" + IdTypeDoc + ")" + "_END_", "UTF-8"));
             rawURL.insert(0,"&command=createtmp2&p1=&p2=");
             rawURL.insert(0,MyApplication.getInstance().getNetworkLogon());
             rawURL.insert(0,"/portail.iz?DoCommand?logon=");
             rawURL.insert(0,MyApplication.getInstance().getServer());
           } else {
             rawURL.insert(0,"&p3=");
             rawURL.insert(0,IdTypeDoc);
             rawURL.insert(0,"&command=createtmp&p1=&p2=");
             rawURL.insert(0,MyApplication.getInstance().getNetworkLogon());
             rawURL.insert(0,"/portail.iz?DoCommand?logon=");
             rawURL.insert(0,MyApplication.getInstance().getServer());
           }
         } else {
           rawURL.insert(0,MyApplication.getInstance().getNetworkURL());
         }
         URL url = new URL(rawURL.toString());
         HttpURLConnection connection;
         if (url.getProtocol().toLowerCase().equals("https")) {
           if (MyApplication.getInstance().getDefaultTrustInstalled() == false) {
             useDefaultTrustManagers();
             MyApplication.getInstance().setDefaultTrustInstalled(true);
           }
           HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
           https.setHostnameVerifier(DEFAULT_VERIFIER);
           connection = https;
         } else {
           connection = (HttpURLConnection) url.openConnection();
         }
         connection.setReadTimeout(4000);
         connection.setConnectTimeout(5000);
         connection.setRequestMethod("GET");
         connection.setDoInput(true);
   
         // Starts the query
         responseCode = connection.getResponseCode();
         if (responseCode == HttpURLConnection.HTTP_OK) {
           InputStream input = connection.getInputStream();
           byte[] data = new byte[8192];
           int len;
           while (-1 != (len = input.read(data))) {
             raw.append(new String(data, 0, len));
           }
           input.close();
         } else {
           raw.insert(0,")");
           raw.insert(0,responseCode);
           raw.insert(0,"(responseCode=");
         }
       } catch (MalformedURLException e) {
         e.printStackTrace();
         raw.insert(0,")");
         raw.insert(0,"Syntaxe d'URL erronée");
         raw.insert(0,"(");
       } catch (IOException e) {
         e.printStackTrace();
         raw.insert(0,")");
         raw.insert(0,"Serveur inaccessible");
         raw.insert(0,"(");
       }
         
       String content = raw.toString();

        String _buffer = content;
        int text_length = _buffer.length();
        int count = 0;
        boolean p1found = false;
        boolean targetfound = false;
        int p1 = 0;
        int firstquote = 0;
        int lastquote = 0;
        StringBuffer s = new StringBuffer();
        StringBuffer p1b = new StringBuffer();
        // Same redirect scan as in updateList, applied to the createtmp reply.
        for (int i = 0; i < text_length-13; i++) {
          if (_buffer.charAt(i) == 't' && _buffer.charAt(i+1) == 'a' && _buffer.charAt(i+2) == 'r' && _buffer.charAt(i+3) == 'g' && _buffer.charAt(i+4) == 'e' && _buffer.charAt(i+5) == 't') {
            targetfound = true;
          }
          if (_buffer.charAt(i) == '"' && firstquote != 0 && targetfound == true) {
            lastquote = i;
          }
          if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
            break;
          }
          if (firstquote != 0) {
            s.insert(count++,_buffer.charAt(i));
          }
          if (_buffer.charAt(i) == '"' && firstquote == 0 && targetfound == true) {
            firstquote = i;
          }
          if (_buffer.charAt(i) == 'p' && _buffer.charAt(i+1) == '1' && _buffer.charAt(i+2) == '=') {
            p1found = true;
            for (int j = 3; j < 3+10; j++) {
              if (_buffer.charAt(i+j) < '0' || _buffer.charAt(i+j) > '9')
                break;
              p1 = p1*10 + _buffer.charAt(i+j) - '0';
              p1b.insert(j-3,_buffer.charAt(i+j));
            }
          }
        }
        if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
          // Path found, goes to next step
          MyApplication.getInstance().setNetworkURL(s.toString());
          MyApplication.getInstance().setNetworkP1(p1b.toString());
          handler.postDelayed(doCreatetmp, 100);
          return;
        } else {
          // Path not found, goes to Result collection step
          MyApplication.getInstance().setNetworkP1("");

          String r = content;
          // Both commands are handled only for a two-line reply; anything else triggers the
          // fallback pass once.
          if (nbrLignes(r) == 2) {
            String t;
            if (getLine0(r,0).equalsIgnoreCase("||command=createtmp2||")) {
              t = html2asc(getLine0(r,1));
              if (t.length() == 0)
                t = "(createtmp2 ne retourne rien)";
              // The value is split at its first comma into the new id and the returned tag; for
              // "123,<tag>" the id becomes "123". A tag that differs from this request's tag
              // reposts createtmp. Without a comma the whole value is kept.
              for (int k = 0; k < t.length(); k++) {
                if (t.charAt(k) == ',') {
                  String ids = t.substring(k+1);
                  t = t.substring(0,k);
                  if (ids.compareTo("_UUID_" + MyApplication.getInstance().getUUID() + "_USER_" + MyApplication.getInstance().getUsernameInUse() + "_ID_" + MyApplication.getInstance().getIdExamen() + "(" + IdTypeDoc + ")" + "_END_") == 0) {
                    break;
                  } else
                    // La reponse ne correspond pas a cette demande, relancer
                    handler.postDelayed(doCreatetmp, 100);
                    return;
                }
              }
              // A value starting with '(' or 'E' is an error; one starting with E is wrapped in
              // parentheses so the list shows it like other error rows.
              if (t.charAt(0) == '(' || t.charAt(0) == 'E') {
                if (t.charAt(0) == 'E')
                  t = "(" + t + ")";
                final String error = t;
                runOnUiThread(new Runnable() { public void run() {
                todoItems.clear();
                WLClear();
                todoItems.add(0,error);
                WLAdd(0,error);
                aa.notifyDataSetChanged();
                } });
              } else {
                // Supprimer les entrees du pool avec identifiant id et reecrire la base local sans id
                if (isInFolder(t) && MyApplication.getInstance().renameLocal(t))
                  handler.postDelayed(doSend, 100);
                else {
                  // Reached when the new id fails isInFolder or renameLocal returns false; the
                  // upload is not started.
                  t = "(Erreur pendant le renommage)";
                  final String error = t;
                  runOnUiThread(new Runnable() { public void run() {
                  todoItems.clear();
                  WLClear();
                  todoItems.add(0,error);
                  WLAdd(0,error);
                  aa.notifyDataSetChanged();
                  } });
                }
              }
            }
            // Reply to the plain createtmp fallback: its second line is the new id itself, with no
            // tag to compare.
            if (getLine0(r,0).equalsIgnoreCase("||command=createtmp||")) {
              t = html2asc(getLine0(r,1));
              if (t.length() == 0)
                t = "(createtmp ne retourne rien)";
              if (t.charAt(0) == '(') {
                final String error = t;
                runOnUiThread(new Runnable() { public void run() {
                todoItems.clear();
                WLClear();
                todoItems.add(0,error);
                WLAdd(0,error);
                aa.notifyDataSetChanged();
                } });
              } else {
                // Supprimer les entrees du pool avec identifiant id et reecrire la base local sans id
                if (isInFolder(t) && MyApplication.getInstance().renameLocal(t))
                  handler.postDelayed(doSend, 100);
                else {
                  t = "(Erreur pendant le renommage)";
                  final String error = t;
                  runOnUiThread(new Runnable() { public void run() {
                  todoItems.clear();
                  WLClear();
                  todoItems.add(0,error);
                  WLAdd(0,error);
                  aa.notifyDataSetChanged();
                  } });
                }
              }
            }
          } else
          if (!safemethodfailed) {
            // Essayer avec safemethod
            safemethodfailed = true;
            retry = true;
          }
        }
      }
    }

    /**
     * Closes the temporary-id phase for the current exam on a worker thread. It dismisses the
     * progress dialog and sends finishtmp, reposting itself on a redirect; otherwise it clears P1,
     * asks the singleton to clean up the local base for this id and continues with finished.
     */
    private void finishtmp() {
     String IdExamen = MyApplication.getInstance().getIdExamen();
     StringBuffer raw = new StringBuffer();
     if (mProgressDialog.isShowing())
       mProgressDialog.dismiss();
int responseCode;
     try {
       StringBuffer rawURL = new StringBuffer();
       // The direct request is
       // <server>/portail.iz?DoCommand?logon=<logon>&command=finishtmp&p1=&p2=&p3=<id>; with P1
       // set, the stored redirect URL is called instead.
       if (MyApplication.getInstance().getNetworkP1().equals("")) {
         rawURL.insert(0,"&p3=");
         rawURL.insert(0,IdExamen);
         rawURL.insert(0,"&command=finishtmp&p1=&p2=");
         rawURL.insert(0,MyApplication.getInstance().getNetworkLogon());
         rawURL.insert(0,"/portail.iz?DoCommand?logon=");
         rawURL.insert(0,MyApplication.getInstance().getServer());
       } else {
         rawURL.insert(0,MyApplication.getInstance().getNetworkURL());
       }
       URL url = new URL(rawURL.toString());
       HttpURLConnection connection;
       if (url.getProtocol().toLowerCase().equals("https")) {
         if (MyApplication.getInstance().getDefaultTrustInstalled() == false) {
           useDefaultTrustManagers();
           MyApplication.getInstance().setDefaultTrustInstalled(true);
         }
         HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
         https.setHostnameVerifier(DEFAULT_VERIFIER);
         connection = https;
       } else {
         connection = (HttpURLConnection) url.openConnection();
       }
       connection.setReadTimeout(4000);
       connection.setConnectTimeout(5000);
       connection.setRequestMethod("GET");
       connection.setDoInput(true);

       // Starts the query
       responseCode = connection.getResponseCode();
       if (responseCode == HttpURLConnection.HTTP_OK) {
         InputStream input = connection.getInputStream();
         byte[] data = new byte[8192];
         int len;
         while (-1 != (len = input.read(data))) {
           raw.append(new String(data, 0, len));
         }
         input.close();
       } else {
         raw.insert(0,")");
         raw.insert(0,responseCode);
         raw.insert(0,"(responseCode=");
       }
     } catch (MalformedURLException e) {
       e.printStackTrace();
       raw.insert(0,")");
       raw.insert(0,"Syntaxe d'URL erronée");
       raw.insert(0,"(");
     } catch (IOException e) {
       e.printStackTrace();
       raw.insert(0,")");
       raw.insert(0,"Serveur inaccessible");
       raw.insert(0,"(");
     }
         
     String content = raw.toString();

     String _buffer = content;
     int text_length = _buffer.length();
     int count = 0;
     boolean p1found = false;
     boolean targetfound = false;
     int p1 = 0;
     int firstquote = 0;
     int lastquote = 0;
     StringBuffer s = new StringBuffer();
     StringBuffer p1b = new StringBuffer();
     // Same redirect scan as in updateList, applied to the finishtmp reply.
     for (int i = 0; i < text_length-13; i++) {
       if (_buffer.charAt(i) == 't' && _buffer.charAt(i+1) == 'a' && _buffer.charAt(i+2) == 'r' && _buffer.charAt(i+3) == 'g' && _buffer.charAt(i+4) == 'e' && _buffer.charAt(i+5) == 't') {
         targetfound = true;
       }
       if (_buffer.charAt(i) == '"' && firstquote != 0 && targetfound == true) {
         lastquote = i;
       }
       if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
         break;
       }
       if (firstquote != 0) {
         s.insert(count++,_buffer.charAt(i));
       }
       if (_buffer.charAt(i) == '"' && firstquote == 0 && targetfound == true) {
         firstquote = i;
       }
       if (_buffer.charAt(i) == 'p' && _buffer.charAt(i+1) == '1' && _buffer.charAt(i+2) == '=') {
         p1found = true;
         for (int j = 3; j < 3+10; j++) {
           if (_buffer.charAt(i+j) < '0' || _buffer.charAt(i+j) > '9')
             break;
           p1 = p1*10 + _buffer.charAt(i+j) - '0';
           p1b.insert(j-3,_buffer.charAt(i+j));
         }
       }
     }
     if (p1found == true && targetfound == true && firstquote != 0 && lastquote != 0) {
       // Path found, goes to next step
       MyApplication.getInstance().setNetworkURL(s.toString());
       MyApplication.getInstance().setNetworkP1(p1b.toString());
       handler.postDelayed(doFinishtmp, 100);
     } else {
       // Path not found, goes to Result collection step
       MyApplication.getInstance().setNetworkP1("");

      // Clean up local base with id
      MyApplication.getInstance().cleanUpLocal();
      handler.postDelayed(doFinished, 100);
     }
  }
    
    /**
     * Posted just before finishtmp: closes the progress dialog and shows a waiting row while the
     * closing requests run.
     */
    private void waitmsg() {
     if (mProgressDialog.isShowing())
       mProgressDialog.dismiss();
     // Display Waiting for Internet...
     todoItems.clear();
     todoItems.add(0,"(Veuillez patienter SVP)");
     WLClear();
     WLAdd(0,"(Veuillez patienter SVP)");
     aa.notifyDataSetChanged();
    }
    
    /**
     * Shows the list without contacting the server. In standalone mode without a folder, or
     * without a stored base, it shows an instruction row. Otherwise it feeds the last stored base
     * to phase 6 on a background thread.
     */
    public void firstList() {
      // Initialiser en montrant la derniere liste en local si existe ou en demandant le premier (r)enseigne
      if (MyApplication.getInstance().getFolder().length() == 0) {
        todoItems.clear();
        todoItems.add(0,"(Preparez le mode autonome SVP)");
        WLClear();
        WLAdd(0,"(Preparez le mode autonome SVP)");
        aa.notifyDataSetChanged();
      } else {
        String LastBaseWL = MyApplication.getInstance().getLastBaseWL();
        if (LastBaseWL.length() == 0) {
          todoItems.clear();
          todoItems.add(0,"(Rafraîchissez la liste SVP)");
          WLClear();
          WLAdd(0,"(Rafraîchissez la liste SVP)");
          aa.notifyDataSetChanged();
        } else {
          todoItems.clear();
          todoItems.add(0,"(Veuillez patienter SVP)");
          WLClear();
          WLAdd(0,"(Veuillez patienter SVP)");
          aa.notifyDataSetChanged();
          // The empty command makes backgroundThreadProcessing skip the request and lets phase 6
          // accept the stored header, and clearing P1 drops any leftover redirect.
          MyApplication.getInstance().setNetworkCommand("");
          MyApplication.getInstance().setNetworkP1("");
          MyApplication.getInstance().setNetworkPhase(6);
          MyApplication.getInstance().setResult(LastBaseWL);
          Thread thread = new Thread(null, doBackgroundThreadProcessing, "Background");
          thread.start();
        }
      }
    }

}
