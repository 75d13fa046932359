package com.evvetix.evvetix;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class ListActivity extends Activity {
	TextView tvTitleBar;
	ListView myListView;
	
	// Choix réalisé
	String ChoixIdService="";
	
	/**
	 * Rows the adapter shows. Every clear or add here is mirrored on the WL list in MyApplication,
	 * so both stay at the same positions. For built lists a row holds its own position as text,
	 * while the matching WL entry holds the decoded line.
	 */
	ArrayList<String> todoItems = new ArrayList<String>();

	ArrayAdapter<String> aa;

	/**
	 * Created on the main thread. Every UI update from the background thread goes through it, and
	 * onDestroy empties its queue.
	 */
	private Handler handler = new Handler();

	private Runnable doStartUpdateList = new Runnable() {
		public void run() {
			// Posted from onStart to run the first step, marked by index -1.
			startUpdateList(-1);
		}
	};
	
	private Runnable doBackgroundThreadProcessing = new Runnable() {
		public void run() {
			backgroundThreadProcessing();
		}
	};
	
	private Runnable doUpdateGUI = new Runnable() {
		public void run() {
			// Runs updateGUI on the main thread after a background pass.
			updateGUI();
		}
	};
	
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.new_view);
	    
	    myListView = (ListView) findViewById(R.id.myNewView);
	        
	    // Paints the root content view opaque white.
	    findViewById(android.R.id.content).setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));

	    tvTitleBar=(TextView)findViewById(R.id.titleBar_text);
	    
	    // Flag 1 marks the offline-preparation run, which ends by closing this screen once a
	    // configuration is stored.
	    if(MyApplication.getInstance().getRefreshInProgress()==1)
	    	tvTitleBar.setText("Préparation du mode autonome");
	    else
	    	tvTitleBar.setText("Veuillez choisir");

	    aa = new ArrayAdapter<String>(this, R.layout.todolist_item, todoItems);
	        
	    myListView.setAdapter(aa);
	        
	    myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> _av,
	    			View _v,
	    			int _index,
	    			long arg3) {
	    				// A click is ignored unless the WL entry at that position has a non-empty
	    				// second field. Otherwise that entry becomes the choice, and the next step
	    				// starts with its index, which startUpdateList treats as any value other
	    				// than -1.
	    				if(!MyApplication.getInstance().extract2(MyApplication.getInstance().WLGet(_index),2).equals(""))
	    				{
			    			MyApplication.getInstance().setChoice(MyApplication.getInstance().WLGet(_index));
			    			startUpdateList(_index);
	    				}
	    	}
	    });
	  }

//==============================================================================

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
		super.onStart();
		
		// Le premier élément (Logon=1) 
		MyApplication.getInstance().setListType(1);
		
		// Each start clears P2, P3, the choice, the created id and the chosen service, so
		// returning to the screen restarts from the first step with list type 1.
		MyApplication.getInstance().setNetworkP2("");
		MyApplication.getInstance().setNetworkP3("");
		MyApplication.getInstance().setChoice("");
		MyApplication.getInstance().setCreatedId("");
		ChoixIdService="";
				
		// A single waiting row goes into both lists, and notifyDataSetChanged makes the adapter
		// redraw from the changed backing list.
		todoItems.clear();
		todoItems.add(0, "(Veuillez patienter SVP)");
		WLClear();
		WLAdd(0, "(Veuillez patienter SVP)");
		aa.notifyDataSetChanged();

   		// The first step runs 500 ms later from the handler rather than inside onStart.
   		handler.postDelayed(doStartUpdateList, 500);
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
		// Drops any pending start, loop or GUI update so that none runs on a destroyed screen; a
		// background thread still running checks isDestroyed before it posts.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
//==============================================================================

	private void startUpdateList(int idx) {
		// Picks the phase and inputs for the next pass from idx and the list type, then starts one
		// background pass. idx is -1 for the first step and a clicked position otherwise, with the
		// choice already stored by the click handler.
		todoItems.clear();
		todoItems.add(0, "(Veuillez patienter SVP)");
		WLClear();
		WLAdd(0, "(Veuillez patienter SVP)");
		aa.notifyDataSetChanged();
		
		if (idx==-1)
		{	// Premier pas
			// With no refresh running, the list is built offline from the stored configuration.
			// The result is set to it and phase 3 parses it without a request, because the command
			// stays empty.
			if(MyApplication.getInstance().getRefreshInProgress()==0)
			{	// rafraichissement étant actuellement inactif
				// With no stored configuration, nothing can be built offline, so the message is
				// shown and no thread starts.
				if(MyApplication.getInstance().getConfiguration().equalsIgnoreCase(""))
				{	// configuration inconnue
					todoItems.clear();
					todoItems.add(0, "(Mode autonome inactif. Voir config.)");
					WLClear();
					WLAdd(0, "(Mode autonome inactif. Voir config.)");
					aa.notifyDataSetChanged();
					return;
				}
				// Construction de la liste de Logon ou Service
				MyApplication.getInstance().setNetworkCommand("");
				MyApplication.getInstance().setNetworkP1(""); 
				MyApplication.getInstance().setResult(MyApplication.getInstance().getConfiguration());
				MyApplication.getInstance().setNetworkPhase(3);
			}
			else
			{	// rafraichissement étant actuellement actif
				// During a refresh, command 8 is used and the stored configuration is dropped.
				// Phase 1 then requests a logon when none is known, and otherwise requests a new
				// configuration.
				MyApplication.getInstance().setNetworkCommand("8");
 				MyApplication.getInstance().setConfiguration(""); 
				MyApplication.getInstance().setNetworkP1("");
				
				if(MyApplication.getInstance().getNetworkLogon().equalsIgnoreCase(""))
					MyApplication.getInstance().setNetworkPhase(1);
				else
					if(MyApplication.getInstance().getConfiguration().equalsIgnoreCase(""))
						// Le phase 1 recalculera automatiquement Configuration
						MyApplication.getInstance().setNetworkPhase(1); 
					else
						// Construction de la liste de médécins
						MyApplication.getInstance().setNetworkPhase(4);
			}
		}
		else
		{	// Deuxième ou troisième pas
			// List type 2 means a service list is shown; it is set when two or more services are
			// found. The click picks a service, the list returns to type 1, and phase 3 rebuilds
			// from the configuration, keeping only rows of the chosen service.
			if(MyApplication.getInstance().getListType()==2)
			{	// Construction de la liste des médécins
				MyApplication.getInstance().setListType(1);
				MyApplication.getInstance().setNetworkCommand("");
				MyApplication.getInstance().setNetworkP1("");
				MyApplication.getInstance().setResult(MyApplication.getInstance().getConfiguration());
				MyApplication.getInstance().setNetworkPhase(3);
				// On mémorise l'id du service sélectionné
				ChoixIdService=MyApplication.getInstance().extract2(MyApplication.getInstance().getChoice(),1);
			}
			else
			{	// Demande de génération d'un id
				// Any other click asks for an id. The result is written as if it were a reply to
				// an empty command, with the next counter on its second line, and phase 6 turns it
				// into the created id without a request because the command is empty.
				MyApplication.getInstance().setNetworkCommand("");
				MyApplication.getInstance().setNetworkP1("");
				MyApplication.getInstance().setResult("||command=||\n"+MyApplication.getInstance().getNextNegCounter()+"\n");
				MyApplication.getInstance().setNetworkPhase(6);
			}
		}

		// The thread only makes the optional request; updateGUI runs later on the main thread
		// through the handler.
		Thread thread = new Thread(null, doBackgroundThreadProcessing,
			"Background");
		thread.start();
	}
	
//==============================================================================
	
  	private void backgroundThreadProcessing() {
  		// An empty command means the result is already in place, so no request is made and the
  		// phase stays as startUpdateList set it.
  		if(MyApplication.getInstance().getNetworkCommand().length()>0)
  			updateList(0);
  		
		// Phases 2 and 5 wait 1 s and then go round again through updateGUI, which starts another
		// background pass. This repeats until a reply without a target link moves the phase on.
		// A screen that is gone posts nothing more.
		if(isDestroyed())
			return;
		if(MyApplication.getInstance().getNetworkPhase()==2 ||
		   MyApplication.getInstance().getNetworkPhase()==5)
			handler.postDelayed(doUpdateGUI,1000);
		else
			handler.post(doUpdateGUI);
	}

//==============================================================================

	private int nbrLignes(String _buffer) { 
		// Counts newline characters only, so a last line without a trailing newline is not
		// counted: a, newline, b, newline gives 2, while a, newline, b gives 1.
		int text_length=_buffer.length(); 
	 	int count=0; 

	 	for(int i=0;i<text_length;i++) {
	 		if(_buffer.charAt(i)=='\n') count++; 
	 	}
	 	return count; 
	}

//==============================================================================

	private static void useDefaultTrustManagers() {
		// Création d'une SSLSocketFactory avec le trustManager par défaut de la plateforme, puis on l'applique.
	    try
	    {
			// Null key and trust managers make init use the platform defaults. The resulting
			// factory becomes the process-wide default for later HttpsURLConnection objects. A
			// failure is only printed, and the earlier default stays in place.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} 
	    catch (Exception e) 
	    {
			e.printStackTrace();
		}
	}

//==============================================================================
	
	private void updateGUI()
	{
		// Runs on the main thread and turns the stored result into list rows by phase. Phases 2
		// and 5 start another pass, phase 3 parses a logon or configuration reply, and phase 6
		// parses an id or list reply; any other phase does nothing.
		String r;
		String t;
		String s;
		String medecin, logonlu;
		String services, servicelu, first_service;
		String buffer, uri;
		int in7, in8;
		int idx, i, nbl, n, nbr_services;
		
		switch(MyApplication.getInstance().getNetworkPhase())
		{
		case 2:
		case 5:
			// Looping phases: the follow-on link stored by updateList is requested again on a new
			// thread.
			new Thread(null, doBackgroundThreadProcessing,"Background").start();
			break;
		
		case 3:
			// Construction de la liste de Logon ou Service
			todoItems.clear();
			WLClear();
			
			r=MyApplication.getInstance().getResult();
  
			// A logon reply is expected only while no logon is known and a command is set. Every
			// other phase-3 result, including the stored configuration fed in offline, is parsed
			// as a configuration.
			if(MyApplication.getInstance().getNetworkLogon().equals("") &&
			   !MyApplication.getInstance().getNetworkCommand().equals(""))
    		{	// Logon
    				// A logon reply must be exactly two newline-terminated lines: the header and
    				// the logon value.
    				if(nbrLignes(r)==2)
    				{
    					if(getLine0(r,0).equalsIgnoreCase("||command=getlogon||"))
    					{
    						// An empty value is replaced by a message in parentheses, so charAt(0)
    						// below cannot fail and the message is shown as an error.
    						t=html2asc(getLine0(r,1));
    						if(t.length()==0)
    							t="(getlogon ne retourne rien)";
    						// Values starting with '(' are error texts and are shown as the only
    						// row.
    						if(t.charAt(0)=='(')
    						{	// C'est une erreur
    							todoItems.add(0,t);
    							WLAdd(0,t);
    							aa.notifyDataSetChanged();
    						}
    						else
    						{
        						// With a logon stored, phase 1 will now request the configuration
        						// if none is held.
        						MyApplication.getInstance().setNetworkLogon(t);

        						MyApplication.getInstance().setNetworkP1("");
        						if(MyApplication.getInstance().getConfiguration().equals(""))
        						{
        							MyApplication.getInstance().setNetworkPhase(1);    			
        							// This re-enters the chain directly. The command is still set,
        							// so the background pass sends the configuration request.
        							Thread thread = new Thread(null, doBackgroundThreadProcessing,"Background");
        							thread.start();
        						}
        						else
        							{
        							// Construction de la liste de médécins
        							MyApplication.getInstance().setNetworkPhase(4);

    								// Mode h keeps only section-7 rows whose third field matches
    								// the doctor taken from URI field 3; the other mode takes
    								// every section-7 row.
    								if(MyApplication.getInstance().getApplicationMode().equals("h"))
    								{	
    			    					//Il s'agit de la version help desk
    			    					todoItems.clear();
    			    					WLClear();
			    						
    			    					// services is a pipe-delimited set of the service ids seen
    			    					// so far. It starts as a single pipe, so each id can be
    			    					// matched as pipe, id, pipe without partial matches.
    			    					services="|";
    			    					first_service="";
			    						
    			    					nbr_services=0;
    			    					in7=0;
    			    					in8=0;
    			    					idx=0;
    			    					
    			    					buffer=MyApplication.getInstance().getConfiguration();
    			    					uri=MyApplication.getInstance().getURI(); 
    			    					// From a non-empty URI, the first name comes from field 4
    			    					// and the last name from field 2, falling back to field 6
    			    					// and then field 5 when empty.
    			    					if(uri.compareTo("")!=0)
    			    					{
    			    						MyApplication.getInstance().setFirstNameRead(MyApplication.getInstance().extract3(uri,4));
    			    						MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,2));
    			    						if(MyApplication.getInstance().getLastNameRead().compareTo("")==0) MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,6));
    			    						if(MyApplication.getInstance().getLastNameRead().compareTo("")==0) MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,5));
    			    					}
    			    					medecin=MyApplication.getInstance().extract3(uri,3);
    			    					// Without a doctor in the URI, the placeholder %none% is
    			    					// compared instead, so only rows whose third field equals
    			    					// it, ignoring case, pass.
    			    					if(medecin.compareTo("")==0)
    			    						medecin="%none%";
			    						
    			    					nbl=MyApplication.getInstance().nbrLignes(buffer);
    			    					// Scans the configuration line by line. A line equal to
    			    					// ||command=7|| or ||command=8|| opens that section from
    			    					// the next line on, and -End- closes both before that line
    			    					// is examined, so header and end lines never become rows.
    			    					for(i=0;i<nbl;i++)
    			    					{
    			    						s=MyApplication.getInstance().getLine0(buffer,i);
			    							
    			    						if(s.equals("-End-"))
    			    						{
    			    							in7=0;
    			    							in8=0;
    			    						}
			    							
    			    						if(in7==1)
    			    						{	
    			    							logonlu=MyApplication.getInstance().extract2(s,3);
    			    							if(medecin.equalsIgnoreCase(logonlu))
    			    							{
    			    								servicelu=MyApplication.getInstance().extract2(s,1);
    			    								if(services.contains("|"+servicelu+"|")==false)
    			    								{	
    			    									// A new service is counted only while no service is
    			    									// chosen. Example with rows for services A, A, B: A
    			    									// is kept as first_service with count 1, the second
    			    									// A is skipped as already in services, and B makes
    			    									// the count 2. The list becomes type 2 and gets A
    			    									// then B; a later C is added as a third row.
    			    									if(nbr_services==0) first_service=s;
    			    									services=services + MyApplication.getInstance().extract2(s,1) + "|";
    			    									if(ChoixIdService.compareTo("")==0)
    			    										nbr_services++;
    			    									if(nbr_services==2)
    			    									{
    			    										MyApplication.getInstance().setListType(2);
    			    										todoItems.add(idx, String.valueOf(idx));
    			    										WLAdd(idx,html2asc(first_service));
    			    										idx++;
    			    									}
    			    									if(nbr_services>1)
    			    									{
    			    										todoItems.add(idx, String.valueOf(idx));
    			    										WLAdd(idx,html2asc(s));
    			    										idx++;
    			    									}
    			    								}
    			    							}
    			    						}
											//Pour prendre tous les services
    			    						if(in8==1)
    			    						{	
    			    							// A section-8 row is kept only when its first field
    			    							// is a service already collected from section 7, so
    			    							// section 7 must come first in the buffer. It must
    			    							// also arrive while the list is still type 1,
    			    							// meaning fewer than two services or a service
    			    							// already chosen.
    			    							servicelu=MyApplication.getInstance().extract2(s,1);
    			    							if(services.contains("|"+servicelu+"|")==true)
    			    							{
    			    								if(MyApplication.getInstance().getListType()==1)
    			    								{
    			    									// With no chosen service, every such row is listed;
    			    									// otherwise only rows of the chosen service are
    			    									// listed.
    			    									if(ChoixIdService.compareTo("")==0)
    			    									{
    			    										todoItems.add(idx, String.valueOf(idx));
        			    									WLAdd(idx,html2asc(s));
        			    									idx++;
    			    									}
    			    									else
    			    										{
    			    										if(servicelu.compareTo(ChoixIdService)==0)
      			    										{
    			    											todoItems.add(idx, String.valueOf(idx));
        			    									  	WLAdd(idx,html2asc(s));
        			    									  	idx++;
      			    										}
    			    										}
    			    								}
    			    							}
    			    						}
    			    						if(s.equals("||command=7||")) in7=1;
    			    						if(s.equals("||command=8||")) in8=1;
    			    						// On va construire une liste de service ou médecin
    			    						//en tenant compte de l'id
    			    					}
			        					// The build ends in phase 0, so no further pass runs until
			        					// a click.
			        					aa.notifyDataSetChanged();
    			        				// Arret de la phase 3
   			        					// On retombe en mode attente normal
   			        					MyApplication.getInstance().setNetworkPhase(0);    		    					
    								}
    								else
    								{	
    			    					//Il s'agit de la version expert
    			    					todoItems.clear();
    			    					// Same scan as the help-desk build, but without the doctor
    			    					// filter: every section-7 row can add its service.
    			    					WLClear();
    			    					services="|";
    			    					first_service="";
    			    					nbr_services=0;
    			    					in7=0;
    			    					in8=0;
    			    					idx=0;
    			    					buffer=MyApplication.getInstance().getConfiguration();
    			    					uri=MyApplication.getInstance().getURI(); 
    			    					if(uri.compareTo("")!=0)
    			    					{
    			    						MyApplication.getInstance().setFirstNameRead(MyApplication.getInstance().extract3(uri,4));
    			    						MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,2));
    			    						if(MyApplication.getInstance().getLastNameRead().compareTo("")==0) MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,6));
    			    						if(MyApplication.getInstance().getLastNameRead().compareTo("")==0) MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,5));
    			    					}
    			    					nbl=MyApplication.getInstance().nbrLignes(buffer);
    			    					for(i=0;i<nbl;i++)
    			    					{
    			    						s=MyApplication.getInstance().getLine0(buffer,i);
    			    						if(s.equals("-End-"))
    			    						{	
    			    							in7=0;
    			    							in8=0;
    			    						}
    			    						if(in7==1)
    			    						{	
    			    							servicelu=MyApplication.getInstance().extract2(s,1);
    			    							if(services.contains("|"+servicelu+"|")==false)
    			    							{	
    			    								if(nbr_services==0) first_service=s;
    			    								services=services + MyApplication.getInstance().extract2(s,1) + "|";
    			    								if(ChoixIdService.compareTo("")==0)
    			    									nbr_services++;
    			    								if(nbr_services==2)
    			    								{
    			    									MyApplication.getInstance().setListType(2);
    			    									todoItems.add(idx, String.valueOf(idx));
    			    									WLAdd(idx,html2asc(first_service));
    			    									idx++;
    			    								}
    			    								if(nbr_services>1)
    			    								{
    			    								todoItems.add(idx, String.valueOf(idx));
    			    								WLAdd(idx,html2asc(s));
    			    								idx++;
    			    								}
    			    							}
    			    						}
											// Pour prendre tous les services
    			    						if(in8==1)
    			    						{	
    			    							servicelu=MyApplication.getInstance().extract2(s,1);
    			    							if(services.contains("|"+servicelu+"|")==true)
    			    							{
    			    								if(MyApplication.getInstance().getListType()==1)
    			    								{
    			    									if(ChoixIdService.compareTo("")==0)
    			    									{
    			    										todoItems.add(idx, String.valueOf(idx));
        			    									WLAdd(idx,html2asc(s));
        			    									idx++;
    			    									}
    			    									else
    			    									{
    			    										if(servicelu.compareTo(ChoixIdService)==0)
      			    										{
    			    											todoItems.add(idx, String.valueOf(idx));
        			    									  	WLAdd(idx,html2asc(s));
        			    									  	idx++;
      			    										}
    			    									}
    			    								}
    			    							}
    			    						}
    			    						if(s.equals("||command=7||")) in7=1;
    			    						if(s.equals("||command=8||")) in8=1;
    			    						// On va construire une liste de service ou médecin
    			    						// en tenant compte de l'id
    			    					}	       	
			        					aa.notifyDataSetChanged();
    				        			// Arret de la phase 3
   					        			// On retombe en mode attente normal
   					        			MyApplication.getInstance().setNetworkPhase(0);    		    					
    								}
   						    	}
    						}
    					}
    					else
    					{	// L'information retournée n'est pas tout à fait celle attendue
    						// A reply with the wrong header is shown raw as a single row.
    						todoItems.add(0,r);
   							WLAdd(0, r);
    						aa.notifyDataSetChanged();
    					}
    				}
    				else
    				{
    					// Any other line count, such as a connection error text with no newline,
    					// is shown raw.
    					todoItems.add(0,r);
   						WLAdd(0,r);
   						aa.notifyDataSetChanged();
    				}
    		}
    		else
    		{	// Configuration
    			// A configuration reply needs at least two lines: the header and a first data
    			// line, which is checked for an error text.
    			if(nbrLignes(r)>=2)
    			{
    				if(getLine0(r,0).equalsIgnoreCase("||command=configuration||")) 
    				{
    					t=html2asc(getLine0(r,1));
    					if(t.length()==0)
    						t="(configuration ne retourne rien)";
    					if(t.charAt(0)=='(') 
    					{	// C'est une erreur
    						todoItems.add(0,t);
    						WLAdd(0,t);
    						aa.notifyDataSetChanged();
    					}
    					else
    					{
       						// The whole reply, header included, is kept as the configuration; the
       						// builds scan it later for section markers.
       						MyApplication.getInstance().setConfiguration(r);
       						MyApplication.getInstance().setNetworkP1("");
       						if(MyApplication.getInstance().getRefreshInProgress()==1)
       						{	// Sortir de l'écran
       							// A refresh ends here. The flag is cleared, the folder is created
       							// when one is named, server validation is called, and the screen
       							// closes without building a list.
       							MyApplication.getInstance().setRefreshInProgress(0);
       		    				if(MyApplication.getInstance().getFolder().length()>0)
       		    				{
       		    					// Folder under external storage: EvvetixWL/<folder>.
       		    					File directory=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/EvvetixWL/"+MyApplication.getInstance().getFolder());
       		    					if(!directory.exists()) directory.mkdirs();
       		        				MyApplication.getInstance().ServerValidation();	
       		    				}
       							finish();
       						}
       						else
       						{	// On construit maintenant la liste des médècins disponibles
       							// The same two builds as after a logon reply, now run on the
       							// configuration just stored.
       							if(MyApplication.getInstance().getApplicationMode().equals("h"))
       							{	
    		    					//Il s'agit de la version help desk
    		    					todoItems.clear();
    		    					WLClear();
    		    					services="|";
    		    					first_service="";
    		    					nbr_services=0;
    		    					in7=0;
    		    					in8=0;
    		    					idx=0;
    		    					buffer=MyApplication.getInstance().getConfiguration();
    		    					uri=MyApplication.getInstance().getURI(); 
    		    					if(uri.compareTo("")!=0)
    		    					{
    		    						MyApplication.getInstance().setFirstNameRead(MyApplication.getInstance().extract3(uri,4));
    		    						MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,2));
    		    						if(MyApplication.getInstance().getLastNameRead().compareTo("")==0) MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,6));
    		    						if(MyApplication.getInstance().getLastNameRead().compareTo("")==0) MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,5));
    		    					}
    								medecin=MyApplication.getInstance().extract3(uri,3);
    								if(medecin.compareTo("")==0) medecin="%none%";
    		    					
    		    					nbl=MyApplication.getInstance().nbrLignes(buffer);
    		    					for(i=0;i<nbl;i++)
    		    					{
    		    						// Section markers, the doctor filter and service counting
    		    						// work as in the builds above.
    		    						s=MyApplication.getInstance().getLine0(buffer,i);
    		    						if(s.equals("-End-")) {in7=0;in8=0;}
    		    						if(in7==1) 
    		    						{	
   		    								logonlu=MyApplication.getInstance().extract2(s,3);
   		    								if(medecin.equalsIgnoreCase(logonlu))
   		    								{
   		    									servicelu=MyApplication.getInstance().extract2(s,1);
   		    									if(services.contains("|"+servicelu+"|")==false)
   		    									{	
   		    										if(nbr_services==0) first_service=s;
   		    										services=services + MyApplication.getInstance().extract2(s,1) + "|";
   		    										if(ChoixIdService.compareTo("")==0)
		    											nbr_services++;
   		    										if(nbr_services==2)
   		    										{
   		    											MyApplication.getInstance().setListType(2);
   		    											todoItems.add(idx, String.valueOf(idx));
   		    											WLAdd(idx,html2asc(first_service));
   		    											idx++;
   		    										}
   		    										if(nbr_services>1)
   		    										{
   		    											todoItems.add(idx, String.valueOf(idx));
   		    											WLAdd(idx,html2asc(s));
   		    											idx++;
    		    									}
   		    									}
   		    								}
   		    							}
											// Pour prendre tous les services
    		    						if(in8==1) 
    		    						{
    		    							servicelu=MyApplication.getInstance().extract2(s,1);
    		    							if(services.contains("|"+servicelu+"|")==true)
    		    							{
    		    								if(MyApplication.getInstance().getListType()==1)
    		    								{
    		    									if(ChoixIdService.compareTo("")==0)
    		    									{
    			    									todoItems.add(idx, String.valueOf(idx));
        		    									WLAdd(idx,html2asc(s));
        		    									idx++;
    		    									}
    		    									else
    		    									{
    		    										if(servicelu.compareTo(ChoixIdService)==0)
      			    									{
        		    										todoItems.add(idx, String.valueOf(idx));
        			    									WLAdd(idx,html2asc(s));
        			    									idx++;  
      			    									}
    		    									}
    		    								}
    		    							}
    		    						}
    		    						if(s.equals("||command=7||")) in7=1;
    		    						if(s.equals("||command=8||")) in8=1;
    		    						// On va construire une liste de service ou médecin
    		    						// en tenant compte de l'id
    		    					}
			        				aa.notifyDataSetChanged();
			        				// Arret de la phase 3
       					        	// On retombe en mode attente normal
       					        	MyApplication.getInstance().setNetworkPhase(0);    		    					
       							}
       							else
       							{
    		    					//Il s'agit de la version expert
    		    					todoItems.clear();
    		    					WLClear();
    		    					services="|";
    		    					first_service="";
    		    					nbr_services=0;
    		    					in7=0;
    		    					in8=0;
    		    					idx=0;
    		    					buffer=MyApplication.getInstance().getConfiguration();
    		    					uri=MyApplication.getInstance().getURI(); 
    		    					if(uri.compareTo("")!=0)
    		    					{
    		    						MyApplication.getInstance().setFirstNameRead(MyApplication.getInstance().extract3(uri,4));
    		    						MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,2));
    		    						if(MyApplication.getInstance().getLastNameRead().compareTo("")==0) MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,6));
    		    						if(MyApplication.getInstance().getLastNameRead().compareTo("")==0) MyApplication.getInstance().setLastNameRead(MyApplication.getInstance().extract3(uri,5));
    		    					}
    		    					nbl=MyApplication.getInstance().nbrLignes(buffer);
    		    					for(i=0;i<nbl;i++)
    		    					{
    		    						// Same expert scan, with no doctor filter.
    		    						s=MyApplication.getInstance().getLine0(buffer,i);
    		    						if(s.equals("-End-")) {in7=0;in8=0;}
    		    						if(in7==1) 
    		    						{	
    		    							servicelu=MyApplication.getInstance().extract2(s,1);
    		    							if(services.contains("|"+servicelu+"|")==false)
    		    							{	
    		    								if(nbr_services==0) first_service=s;
    		    								services=services + MyApplication.getInstance().extract2(s,1) + "|";
    		    								if(ChoixIdService.compareTo("")==0)
	    											nbr_services++;
    		    								if(nbr_services==2)
    		    								{   
    		    									MyApplication.getInstance().setListType(2);
    		    									todoItems.add(idx, String.valueOf(idx));
    		    									WLAdd(idx,html2asc(first_service));
    		    									idx++;
    		    								}
    		    								if(nbr_services>1)
    		    								{   
    		    									todoItems.add(idx, String.valueOf(idx));
    		    									WLAdd(idx,html2asc(s));
    		    									idx++;
    		    								}
    		    							}	
    		    						}

										// Pour prendre tous les services
    		    						if(in8==1) 
    		    						{	
    		    							servicelu=MyApplication.getInstance().extract2(s,1);
    		    							if(services.contains("|"+servicelu+"|")==true)
    		    							{
    			    							if(MyApplication.getInstance().getListType()==1)
    		    								{
    			    								if(ChoixIdService.compareTo("")==0)
		    										{
    		    										todoItems.add(idx, String.valueOf(idx));
        		    									WLAdd(idx,html2asc(s));
        		    									idx++;
		    										}
    			    								else
    			    								{
    			    									if(servicelu.compareTo(ChoixIdService)==0)
      			    									{
        		    										todoItems.add(idx, String.valueOf(idx));
        			    									WLAdd(idx,html2asc(s));
        			    									idx++;
      			    									}
    			    								}
    		    								}
    		    							}
    		    						}
    		    						if(s.equals("||command=7||")) in7=1;
    		    						if(s.equals("||command=8||")) in8=1;
    		    						// On va construire une liste de service ou médecin
    		    						// en tenant compte de l'id
    		    					}	       	
			        				aa.notifyDataSetChanged();
			        				// Arret de la phase 3
       					        	// On retombe en mode attente normal
       					        	MyApplication.getInstance().setNetworkPhase(0);
       							}
       						}
        				} // Fin du else apès if(t.charAt(0)=='(')
       				}	// Fin du if r.test("||command=configuration||")
       				else
       				{	// L'information retournée n'est pas tout à fait celle attendue
       					todoItems.add(0,r);
   						WLAdd(0,r);
       					aa.notifyDataSetChanged();
       				}
       			}
       			else
       			{
       				todoItems.add(0,r);
   					WLAdd(0,r);
   					aa.notifyDataSetChanged();
       			}
       		}
       		break;
		       		
		case 6:
			// On construit maintenant une liste basée sur le résultat
			todoItems.clear();
        	WLClear();
			// The reply is in result, either stored by updateList or, for an id request, written
			// directly by startUpdateList.
			r=MyApplication.getInstance().getResult();

			if(nbrLignes(r)>=1)
			{	// On va vérifier la présence de l'entête
				// The expected header is ||command= plus the current command plus ||, built by
				// inserting at the front in reverse order; an empty command gives ||command=||.
				StringBuffer raw=new StringBuffer();
    			raw.insert(0,"||");
    			raw.insert(0,MyApplication.getInstance().getNetworkCommand());
    			raw.insert(0,"||command=");
    			t=raw.toString();

				if(getLine0(r,0).equalsIgnoreCase(t))
				{
					// A header-only reply leaves both lists empty.
					if(nbrLignes(r)>1)
					{
						t=html2asc(getLine0(r,1));
						if(t.length()==0)
							t="(liste ne retourne rien)";
						if(t.charAt(0)=='(') 
						{	//C'est une erreur
							todoItems.add(0,t);
							WLAdd(0,t);
							aa.notifyDataSetChanged();
						}
						else
						{
							n=nbrLignes(r);
				    		// Each line after the header becomes a row: row i-1 shows its
				    		// position, and its WL entry holds the decoded line. Example: a header
				    		// plus two lines gives rows 0 and 1.
				    		for(i=1;i<n;i++)
				    		{
				    			todoItems.add(i-1, String.valueOf(i-1));
			        			WLAdd(i-1,html2asc(getLine0(r,i)));
				    		}
				        	aa.notifyDataSetChanged();
				    	}
					}
					else aa.notifyDataSetChanged();
				}
				else
				{	//L'information retournée n'est pas tout à fait celle attendue
					todoItems.add(0,r);
					WLAdd(0,r);
					aa.notifyDataSetChanged();
				}
			}
			else
			{
				todoItems.add(0,r);
				WLAdd(0,r);
				aa.notifyDataSetChanged();
			}
			
			// No step in this case sets the phase. Entry 0 of the WL list is kept as the created
			// id and the screen closes. That entry is the first data line, or the error or raw
			// text when the reply did not match.
			if(MyApplication.getInstance().getNetworkPhase()==6)
			{
				// On conserve le premier result, et le tour est joué
				MyApplication.getInstance().setCreatedId(MyApplication.getInstance().WLGet(0));
				// On sort...
				finish();
			} 
       		break;
		}
	}
  
//==============================================================================

  	public void updateList(int idx)
  	{
		// Runs on the background thread. It builds the request URL for the phase and makes a GET.
		// It then either stores a follow-on link and p1 found in the reply, or stores the whole
		// reply as the result, and moves the phase on. Malformed URLs and I/O failures become text
		// in parentheses.
		StringBuffer raw=new StringBuffer();
		try
		{
	   		StringBuffer rawURL=new StringBuffer();
	   		
			// Phases without a case leave the URL empty, which the URL constructor rejects, so the
			// reply becomes the malformed-URL text.
			switch(MyApplication.getInstance().getNetworkPhase())
			{
			// Phase 1 sends getlogon with the user and password when no logon is known, and
			// otherwise sends the configuration request for the stored logon and language.
			case 1:
				if(MyApplication.getInstance().getNetworkLogon().equals(""))
    			{	// Logon
					// Inserting at the front in reverse gives server +
					// "/portail.iz?DoCommand?logon=&command=getlogon&p1=" + P1 + "&p2=" + user +
					// "&p3=" + password, both URL-encoded.
					rawURL.insert(0,URLEncoder.encode(MyApplication.getInstance().getPassword(), "UTF-8"));
    	    		rawURL.insert(0,"&p3=");
    	    		rawURL.insert(0,URLEncoder.encode(MyApplication.getInstance().getUsername(), "UTF-8"));
					rawURL.insert(0,"&p2=");
    	    		rawURL.insert(0,MyApplication.getInstance().getNetworkP1());
    	    		rawURL.insert(0,"/portail.iz?DoCommand?logon=&command=getlogon&p1=");
    	    		rawURL.insert(0,MyApplication.getInstance().getServer());
    			}
    			else
    			{	// Configuration
					// Gives server, /portail.iz?DoCommand?logon=, logon,
					// &command=configuration&p1=, P1, &p2=, language and &p3= with an empty p3;
					// none of these parts is URL-encoded.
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
			case 2:
			case 5:
				// Looping phases fetch the link found in the previous reply as it stands.
				rawURL.insert(0,MyApplication.getInstance().getNetworkURL());
				break;
			case 4:
				// Gives server, /portail.iz?DoCommand?logon=, logon, &command=, command, then
				// &p1=, &p2= and &p3= with P1 to P3, none of them encoded.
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
			}
			
			//Appel du serveur
			URL url=new URL(rawURL.toString());

			//Support du HTTPS
			HttpURLConnection connection;
			
			// For https, the platform trust setup is installed once per process, tracked by a flag
			// in MyApplication, before the connection is opened.
			if (url.getProtocol().toLowerCase().equals("https")) {
				//Initialisation du contexte SSL si ce n'a pas déjà été
				//fait
				if(!MyApplication.getInstance().getDefaultTrustInstalled())
				{
					useDefaultTrustManagers();
					MyApplication.getInstance().setDefaultTrustInstalled(true);
				}
	        
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				// The verifier defers to the platform default hostname verifier at the time of
				// each check.
				https.setHostnameVerifier(DEFAULT_VERIFIER);
				connection = https;
	        } 
	        else 
	        {
				connection = (HttpURLConnection) url.openConnection();
	        }
	        
	        //Timeout pour la lecture (4 sec.)
			connection.setReadTimeout(4000);
			
	        //Timeout pour la connexion (5 sec.)
			connection.setConnectTimeout(5000);
				    
	        //Méthode HTTP
			connection.setRequestMethod("GET");
					    
			//Autorise les données entrantes
			connection.setDoInput(true);
					    
			//Démarre la connexion
			int responseCode=connection.getResponseCode();
			
			//Il y a-t-il eu une erreur ?
			if(responseCode==HttpURLConnection.HTTP_OK)
			{	
				// The body is read in 8 KB chunks, and each chunk is turned into text with the
				// platform default charset.
				InputStream input=connection.getInputStream(); 
				int len=0;
	
				//On lit le flux de réception jusqu'à la fin
				byte[] data=new byte[8192]; 
				while ((len=input.read(data))!=-1)
				{
					raw.append(new String(data,0,len));
				}
				input.close();
			}
			else
			{
				// A status other than 200 becomes text such as (responseCode=404), built by front
				// inserts in reverse order.
				raw.insert(0,")");
				raw.insert(0,responseCode);
				raw.insert(0,"(responseCode=");
			}
		}
		catch(MalformedURLException e)
		{ 
			e.printStackTrace();
			// Both failures produce a single line in parentheses with no newline, which updateGUI
			// shows raw.
			raw.insert(0,")");
			raw.insert(0,"Syntaxe d'URL erronée");
			raw.insert(0,"(");
		}
		catch(IOException e)
		{
			e.printStackTrace();
			raw.insert(0,")");
			raw.insert(0,"Serveur inaccessible");
			raw.insert(0,"(");
		}
		
		String content=raw.toString();

		//On cherche s'il y a une occurrence de target=
   		String _buffer=content;
   		
		int text_length=_buffer.length();
		int count=0;
		boolean p1found=false;
		boolean targetfound=false;
		int p1=0;
		int firstquote=0;
		int lastquote=0;
		StringBuffer s=new StringBuffer();
		StringBuffer p1b=new StringBuffer();
		
		// Looks for the word target, then copies the text after the next double quote into s, and
		// reads up to ten digits after p1= into p1b. The loop stops 13 characters before the end
		// so that i+12 stays in range. Example, inside a longer reply: target="x?p1=42" gives s =
		// x?p1=42 and p1b = 42.
		for(int i=0;i<text_length-13;i++)
		{
			if(_buffer.charAt(i)=='t' && 
			   _buffer.charAt(i+1)=='a' && 
			   _buffer.charAt(i+2)=='r' &&
			   _buffer.charAt(i+3)=='g' &&
			   _buffer.charAt(i+4)=='e' &&
			   _buffer.charAt(i+5)=='t') targetfound=true;			   
			// If p1= has not been seen by the closing quote, copying goes on and lastquote moves
			// to later quotes until p1= appears.
			if(_buffer.charAt(i)=='"'&& firstquote!=0 && targetfound) lastquote=i;
			if(p1found && targetfound && firstquote!=0 && lastquote!=0) break;
			if(firstquote!=0) s.insert(count++,_buffer.charAt(i));
			if(_buffer.charAt(i)=='"' && firstquote==0 && targetfound) firstquote=i;
			if(_buffer.charAt(i)=='p' &&
			   _buffer.charAt(i+1)=='1' &&
			   _buffer.charAt(i+2)=='=')
			{
				p1found=true;
				for(int j=3;j<13;j++)
				{
					if(_buffer.charAt(i+j)>='0' && _buffer.charAt(i+j)<='9')
					{
						p1=p1*10+_buffer.charAt(i+j)-'0';
						p1b.insert(j-3,_buffer.charAt(i+j));
					}
					else break;
				}
			}
		}
		
  		// A link was found. It and its p1 are stored; phases 1 and 4 move to their looping phases
  		// 2 and 5, while phases 2 and 5 stay put, so another follow-on request is made.
  		if(p1found && targetfound && firstquote!=0 && lastquote!=0)
  		{
  			MyApplication.getInstance().setNetworkURL(s.toString());
  			MyApplication.getInstance().setNetworkP1(p1b.toString());
			switch(MyApplication.getInstance().getNetworkPhase())
			{
			case 1:
				MyApplication.getInstance().setNetworkPhase(2);
				break;
			case 4:
				MyApplication.getInstance().setNetworkPhase(5);
				break;
			}
      	}
  		else
  		{
  			// No link was found, so the reply becomes the result. Logon or configuration phases go
  			// to 3 and command phases go to 6, where updateGUI parses it.
  			MyApplication.getInstance().setResult(content);
  			switch(MyApplication.getInstance().getNetworkPhase())
  			{
  			case 1:
  			case 2:
  				MyApplication.getInstance().setNetworkPhase(3);
  				break;
  			case 4:
  			case 5:
  				MyApplication.getInstance().setNetworkPhase(6);
  				break;
  			}  		
  		}
  	}
  		  		
//==============================================================================

  	private String getLine0(String _buffer, int index_ligne) 
  	{
  		// Delegates to MyApplication; index 0 is the header line, as the header checks rely on.
  		return MyApplication.getInstance().getLine0(_buffer,index_ligne); 
  	}

//==============================================================================

  	private String html2asc(String _buffer)
  	{
  		// Delegates decoding to MyApplication; used on values taken from replies before they are
  		// shown or stored as a logon.
  		return MyApplication.getInstance().html2asc(_buffer);
  	}
  	
//==============================================================================
  	
  	private void WLClear()
  	{
  		MyApplication.getInstance().WLClear();
  	}

//==============================================================================
  	
  	private void WLAdd(int idx, String s)
  	{
  		MyApplication.getInstance().WLAdd(idx,s);
  	}
  	
//==============================================================================
  	
  	public static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
    	@Override
    	public boolean verify(String hostname, SSLSession session) {
    		// Checks each host with whatever default verifier HttpsURLConnection holds when the
    		// check runs.
    		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    	}
  	};
  		
//==============================================================================

}
