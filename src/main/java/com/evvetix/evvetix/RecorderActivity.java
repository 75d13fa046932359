/*
 * Drives an Android screen that records and plays back the dictation file of one exam under
 * external storage. It offers transport buttons, an urgency label, insert or overwrite mode, an
 * optional second track and optional speech recognition over TCP. Recorder and player state live
 * in the integer fields isRecording and isPlaying, while the cursor, sound length and tail length
 * live in the MyApplication singleton. Most transport actions halt both the AudioPlayer and the
 * AudioRecorder, call CheckTail to merge pending .tail data into the sound file, and then build
 * fresh objects. A background thread wakes every 500 ms, polls the recognition server and signals
 * cambiarHandler, which redraws the screen on the UI thread until the stop-timer flag becomes 1.
 */
package com.evvetix.evvetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public class RecorderActivity extends Activity {
	
	/**
	 * Gates ReadName and SaveName together with an empty application URI. It starts false.
	 */
	Boolean nameIsEditable = false;
	/**
	 * True while a delayed doStopRec is pending, so pressing Record again during the 2-second
	 * delay posts no second stop.
	 */
	Boolean stopping = false;
	Boolean grabar = false;
	AudioRecorder rec = null;
	AudioPlayer plr = null;
	/**
	 * Recorder state as this class uses it: 0 idle, 1 recording, 2 paused, and 3 halted just
	 * before a new AudioRecorder replaces rec.
	 */
	int isRecording = 0;
	/**
	 * Player state: -1 means the player thread was not started yet, 0 paused, 1 playing, and 2
	 * halted just before plr is replaced. Play relies on -1 to know that start() must be called
	 * before resume_playing().
	 */
	int isPlaying = -1;
	int count = 0;
	String SoundPath = "";
	float factor;
	int screen_width;
	int screen_height;
	TextView tvStatus;
	TextView tvComment;
	TextView tvPosition;
	TextView tvName;
	TextView tvReco;
	TextView tvBasket;
	/**
	 * Labels prepared in onCreate for the first timer tick. Once both are non-empty, that tick
	 * writes them into tvBasket and clears them, so later ticks leave the basket text to the
	 * buttons.
	 */
	String UrgValue = "";
	String InsValue = "";
	/**
	 * 0 when rewind is not held, 1 when it was pressed from a stopped state, and 2 when it was
	 * pressed during playback; the release handler uses 2 to restart playback.
	 */
	int isFRewind = 0;
	/**
	 * Same meaning as isFRewind, for the fast-forward button.
	 */
	int isFForward = 0;
	/**
	 * 1 selects insert mode, shown as INS, and 0 selects overwrite, shown as OVR. Every new
	 * AudioRecorder receives the current value, so a change takes effect only once the recorder is
	 * rebuilt.
	 */
	int ModeInsertion = 1;
	/**
	 * Replaced by the IdExamen and IdTypeDoc extras in onCreate. Both feed the file names and the
	 * request lines sent to the recognition server.
	 */
	String idexamen = "0";
	String idtypedoc = "0";
	SeekBar slider;
	
	/**
	 * Per-request connection flags for RequestReco (port 8990), RequestReco2 (port 8991) and
	 * RequestReci (port 8990). Each method resets its own flag at the start of a request.
	 */
	int socket_ok = 0;
	int socket2_ok = 0;
	int socketi_ok = 0;
	
	/**
	 * Created with the activity on the UI thread, so doStopRec and the recognition update posted
	 * to it run where views may be changed.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Timer loop: RequestReco2 does its network poll on this thread, then an empty message 0 makes
	 * cambiarHandler refresh the views. The stop flag is checked only after a tick, so after it is
	 * set to 1 the thread still runs at most one more sleep, poll and refresh. A Thread object can
	 * be started only once, which onCreate does.
	 */
	Thread background = new Thread(new Runnable() {

		@Override
		public void run() {
			int irun = 1;
			
			while(irun == 1) {
				try {
					// On endort le thread pendant 500 ms
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short; the tick still runs.
					e.printStackTrace();
				}
				RequestReco2();
				// On envoie un signal au timer
				cambiarHandler.sendEmptyMessage(0);
				
				if (MyApplication.getInstance().getStopTimer() == 1) irun = 0;
			}
		}		
	});
	
	/**
	 * Runs on the UI thread for each message from the timer thread. Any message first appends the
	 * text stored by RequestReco2 to tvReco. Message 0 then updates the basket label, cursor,
	 * slider, time display and status symbol.
	 */
	Handler cambiarHandler = new Handler() {
		
	    @Override
	    public void handleMessage( Message msg ) {

	    	String l_reco = MyApplication.getInstance().getTextReco();
	    	if (l_reco.compareTo("") != 0) {
	    		tvReco.append(l_reco);
	    	}
	    	
			switch( msg.what )
			{
				case 0:
					// Fills the basket label once from the values read in onCreate. The line with
					// [Bande n] is used whenever the track mode is not 1.
					if (!UrgValue.equals("") && !InsValue.equals("")) {
						if (MyApplication.getInstance().getTrackMode().equals("1")) {
							tvBasket.setText("["+UrgValue+"]"+"\n"+"["+InsValue+"]");
						} else {
							tvBasket.setText("["+UrgValue+"]"+"\n"+"["+InsValue+"][Bande "+MyApplication.getInstance().getTrack()+"]");
						}
						UrgValue = "";
						InsValue = "";
					}
					// While a seek button is held, each tick moves the cursor by a tenth of the
					// sound length and then clamps it to the range 0..length. For a length of
					// 220500, each 500 ms tick moves the cursor by 22050.
					long pos = MyApplication.getInstance().getSoundPosition();
					if (isFRewind != 0) pos -= 0.1*MyApplication.getInstance().getSoundLength();
					if (isFForward != 0) pos += 0.1*MyApplication.getInstance().getSoundLength();
					if (pos < 0) pos = 0;
					if (pos > MyApplication.getInstance().getSoundLength()) pos = MyApplication.getInstance().getSoundLength();
					// Clears the lowest bit so the cursor stays on an even byte offset, for
					// example 22051 becomes 22050. The slider and delete handlers keep the same
					// even alignment.
					pos = (pos >> 1) << 1;
					if (pos != MyApplication.getInstance().getSoundPosition()) {
						MyApplication.getInstance().setSoundPosition(pos);
					}
					// The slider spans the recorded data plus any tail not yet merged by
					// CheckTail. Max and progress are set only when they differ from the current
					// values, which avoids redundant view updates every tick.
					if ((int)(MyApplication.getInstance().getSoundLength()+MyApplication.getInstance().getTailLength()) != slider.getMax()) {
						slider.setMax((int)(MyApplication.getInstance().getSoundLength()+MyApplication.getInstance().getTailLength()));
					}
					if ((int)MyApplication.getInstance().getSoundPosition() != slider.getProgress()) {
						slider.setProgress((int)MyApplication.getInstance().getSoundPosition());
					}
					// Shows the cursor as m:ss by dividing the byte position by 22050. A position
					// of 1543500 gives 70, which becomes 1 minute and 10, shown as 1:10. A
					// quotient of 9 shows as 0:09.
					pos = MyApplication.getInstance().getSoundPosition() / 22050L;
					if (pos < 60) {
						if (pos < 10) tvPosition.setText("0:0"+pos); else tvPosition.setText("0:"+pos);
					} else {
						long pos2 = pos/60;
						pos = pos-60*pos2;
						if (pos < 10) tvPosition.setText(pos2+":0"+pos); else tvPosition.setText(pos2+":"+pos);
					}
					// Status symbols: R while recording, || when paused or stopped, > while
					// playing, and X in the transient halted state.
					switch (isRecording)
					{
						case 0:
							switch (isPlaying)
							{
								case 0:
									tvStatus.setText("  ||");
									break;
								case 1:
									if (plr != null)
									{
										// Playback that reached the end of the data is stopped and
										// marked paused here. A later Play press therefore takes
										// the resume path rather than calling start() again.
										if (MyApplication.getInstance().getSoundPosition() >= MyApplication.getInstance().getSoundLength())
										{
											isPlaying = 0;
											plr.stop_playing();
											tvStatus.setText("  ||");
										} else {
											count = plr.get_count();
											tvStatus.setText("  >");
										}
									}
									break;
								default:
									break;
							}
							break;
						case 1:
							if (rec != null)
							{
								count = rec.get_count();
								tvStatus.setText("  R");
							}
							break;
						case 2:
							tvStatus.setText("  ||");
							break;
						case 3:
							tvStatus.setText("  X");
							break;
						default:
							break;
					}
					break;	
			}
	    };
	};
	
	/**
	 * Posted 2000 ms after Record is pressed during recording. stopRec finishes or pauses the
	 * take, then clearing stopping lets Record schedule another stop.
	 */
	private Runnable doStopRec = new Runnable() 
	{
		public void run() 
		{
			stopRec();
			stopping = false;
            tvStatus.setText("  ||");
        }
	};
	
	/**
	 * Copies src_len bytes from src, starting at src_offset, into dst at dst_offset. Both paths
	 * are relative to the external storage root, and any IOException returns false. The
	 * FileOutputStream wraps the RandomAccessFile's descriptor, so writing starts at the sought
	 * offset and overwrites or extends dst there instead of truncating it.
	 */
	private boolean CopyBytes(String src, int src_offset, int src_len, String dst, int dst_offset)
	{
        String srcFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + src;
        String dstFilename = Environment.getExternalStorageDirectory().getAbsolutePath() + dst;
		
        InputStream in2;
        OutputStream out2;
        RandomAccessFile file2;
		try {
			// Open the input stream:
            in2 = new FileInputStream(srcFilename);
            in2.skip(src_offset);		
            // Open the output stream:
            file2 = new RandomAccessFile(dstFilename, "rw");
            file2.seek(dst_offset);
            out2 = new FileOutputStream(file2.getFD());
            // Copy the bits from input stream to output stream:
            byte[] x2 = new byte[1024];
            int total2 = src_len;
            // Reads at most 1024 bytes per pass. The loop stops when the remaining count reaches
            // zero or read returns no data (-1 at end of file), so a source shorter than src_len
            // ends the copy early.
            while (total2 > 0)
            {
            	int chunk2 = 1024;
            	if (total2 < chunk2) chunk2 = total2;
                int len2 = in2.read(x2, 0, chunk2);
                if (len2 > 0) {
                	out2.write(x2, 0, len2);
                	total2 -= chunk2;
                } else total2 = 0;
            }
            out2.close();
            in2.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
    /**
     * Merges a pending tail into the exam's sound file, and only when both izd_<id><ext> and
     * izd_<id><ext>.tail exist. The tail bytes are appended at the current end of the sound file,
     * the length becomes file size minus AudioRecorder.HEADER, the tail is deleted and the tail
     * length reset. A 3000-byte tail on a 50044-byte file is written at offset 50044 and gives
     * 53044 bytes. If the copy fails, the method returns early and the tail stays for the next
     * call.
     */
    private void CheckTail(String IdExamen)
    { 
		int CAFDetected = 0;    	
		int TAILDetected = 0;
		String CafExtension = MyApplication.getInstance().getCafExt();
    	String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + CafExtension;
    	File caffile = new File(FileName);
    	if (caffile.exists()) CAFDetected = 1;
    	String TailExtension = MyApplication.getInstance().getCafExt() + ".tail";
    	FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + TailExtension;
    	File tailfile = new File(FileName);
    	if (tailfile.exists()) TAILDetected = 1;
    	if (CAFDetected == 1 && TAILDetected == 1)
    	{
            if (!CopyBytes("/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + TailExtension, 0, (int)tailfile.length(), "/EvvetixWL/" + MyApplication.getInstance().getFolder() + "/izd_" + IdExamen + CafExtension, (int)caffile.length())) return;
            // caffile.length() is queried again after the copy, so it already includes the
            // appended tail.
            MyApplication.getInstance().setSoundLength(caffile.length() - AudioRecorder.HEADER);
            tailfile.delete();
            MyApplication.getInstance().setTailLength(0);
    	}
    }
	
	@Override
	public void onDestroy()
	{
		// Setting the flag makes the timer thread leave its loop after its current tick.
		MyApplication.getInstance().setStopTimer(1);
		super.onDestroy();
	}

	@Override
	public void onPause() 
	{
		// Saves on every pause, not only on close, so recognized text and an edited name are kept
		// when the activity goes to the background. tvReco is tested because onCreate can return
		// before assigning it.
		if (MyApplication.getInstance().getDynaReco() == 1 && tvReco != null) SaveText();
		SaveName();
		super.onPause(); 
	}
	
	/**
	 * Replaces tvReco's text with the whole .txt file beside the sound file, decoded with the
	 * platform default charset. The view is cleared first, so a missing file or a read error
	 * leaves it empty.
	 */
	private void ReadText()
    {
		String TextFile = Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".txt";
		
		RandomAccessFile SoundRafTxt;

		// Read text file
		tvReco.setText("");
        File file = new File (TextFile);
        if(file.exists()) {
    		try {
    			// Open the input stream:
				SoundRafTxt = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".txt", "r");
				byte[] buffer = new byte[(int)file.length()];
				SoundRafTxt.read(buffer);
				SoundRafTxt.close();
				tvReco.setText(new String(buffer));
			} catch (IOException e) {
			}
		}
    }
	
	/**
	 * Writes tvReco's text to the .txt file in UTF-8, after truncating the old content. Empty text
	 * deletes the file instead, so ReadText will show nothing next time.
	 */
	private void SaveText()
    {
		String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".txt";
		RandomAccessFile rafw;
		// Save text file
		if (tvReco.getText().toString().compareTo("") != 0) {
		    File file = new File (FileName);
		    try {
				file.createNewFile();
				rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".txt", "rw");
				rafw.setLength(0);
				rafw.write(tvReco.getText().toString().getBytes("UTF-8"));
				rafw.close();
			} catch (IOException e) {
			}
		} else {
		    File file = new File (FileName);
		    file.delete();
		}
    }
	
	/**
	 * Stores the application's URI in the .uri file when it is non-empty. writeBytes keeps only
	 * the low 8 bits of each character.
	 */
	private void SaveURI()
    {
    	String uri = MyApplication.getInstance().getURI();
    	if (uri.compareTo("") != 0) {
    		String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".uri";
    		File file = new File (FileName);
    		RandomAccessFile rafw;
    		try {
    			file.createNewFile();
    			rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".uri", "rw");
    			rafw.setLength(0);
    			rafw.writeBytes(uri);
    			rafw.close();
    			} catch (IOException e) {
    			}
    	}
    }
	
	/**
	 * Loads tvName from the .uri file, but only when the application URI is empty and
	 * nameIsEditable is true. Without the file the name is cleared; in every other case the
	 * LastName extra set in onCreate stays.
	 */
	private void ReadName()
    {
    	if (MyApplication.getInstance().getURI().compareTo("") == 0 && nameIsEditable) {
    		String UriFile = Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".uri";
    		RandomAccessFile SoundRafTxt;
    		// Read name file
    		File file = new File (UriFile);
    		if(file.exists())
    		{
    			try {
    				// Open the input stream:
    				SoundRafTxt = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".uri", "r");
    				byte[] buffer = new byte[(int)file.length()];
    				SoundRafTxt.read(buffer);
    				tvName.setText(new String(buffer));
    			} catch (IOException e) {
    			}
    		} else {
    			tvName.setText("");
    		}
    	}
    }    

	/**
	 * Mirror of ReadName under the same two conditions. A non-empty name replaces the file
	 * content, with writeBytes keeping the low byte of each character, and an empty name deletes
	 * the file.
	 */
	private void SaveName()
    {
		String FileName;
		RandomAccessFile rafw;
		// Save name file
		if (MyApplication.getInstance().getURI().compareTo("") == 0 && nameIsEditable) {
	    	FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".uri";
	    	File file = new File (FileName);
	    	if (tvName.getText().toString().length() > 0) {
			    try {
					file.createNewFile();
					rafw = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".uri", "rw");
					rafw.setLength(0);
					rafw.writeBytes(tvName.getText().toString());
					rafw.close();
				} catch (IOException e) {
				}
			} else {
			    File file2 = new File (FileName);
			    file2.delete();
			}
    	}
    }
	
	Socket socket;
	Socket socket2;
	Socket socketi;
	
    /**
     * Asks the recognition server on port 8990 for this exam's result. synchronized makes
     * overlapping calls from repeated presses run one after another. Each call opens a new socket,
     * sends one request line, does a single read of up to 10240 bytes and stores either a progress
     * label or the final text in MyApplication. It is called from the worker thread started by
     * buttonV.
     */
    private synchronized void RequestReco()
    {
    	int found;
    	InputStream in;
    	OutputStream out;
    	socket_ok = 0;
    	if (MyApplication.getInstance().getDynaReco() == 1)
    	{
    		if (socket_ok == 0)
    		{
    			try {
    				
    				String url;
					
    				// Uses the dedicated recognition server or, when that is empty, the general
    				// network URL. A trailing '#' is dropped.
    				url = MyApplication.getInstance().getDynaRecoServer();
    				if (url.equals("")) url = MyApplication.getInstance().getNetworkURL();
							                
		            int i = url.length()-1;
		            if (url.endsWith("#")) url = url.substring(0, i);

		            found = 0; i = 7;
		            while (found == 0 && i < url.length()-1) {
		            	if (url.substring(i, i+1).compareTo(":") == 0) { url = url.substring(0, i); found = 1; }
		            	i += 1;
		            }

					// The scheme prefix is matched case-insensitively and removed so that only the
					// host reaches the Socket constructor. A value with neither prefix is used
					// whole.
					if (url.regionMatches(true, 0, "https://", 0, 8)) {
						socket = new Socket(url.substring(8), 8990);
					} else {
						if (url.regionMatches(true, 0, "http://", 0, 7)) {
							socket = new Socket(url.substring(7), 8990);
						} else {
							socket = new Socket(url, 8990);
						}
					}				

				} catch (SocketException e) {
				} catch (IOException e) {
				} finally {
					socket_ok = 1;
				}
    		}
    		try {
				if (socket_ok == 1 && socket != null) {
					out = socket.getOutputStream();
					PrintWriter output = new PrintWriter(out);
					// For exam 42 with document type 3 the line reads
					// reco_UUID_<uuid>_USER_<user>_ID_42(3)_END_.
					output.println("reco_UUID_"+MyApplication.getInstance().getUUID()+"_USER_"+MyApplication.getInstance().getUsernameInUse()+"_ID_"+idexamen+"("+idtypedoc+")_END_");
					output.flush();
					
					in = socket.getInputStream();
					byte[] buffer = new byte[10240];
					int readBytes = in.read(buffer);
					// A 4-byte answer "NNN%" is a progress report
					if (readBytes == 4 && buffer[3] == '%')
					{
						String receivedStr;
						// Leading zeros are trimmed from the progress number: 007% shows as 7%,
						// 045% as 45%, and 100% stays 100%.
						if (buffer[0] == '0' && buffer[1] == '0') receivedStr = new String(buffer, 2, 2, "UTF-8"); else {
							if (buffer[0] == '0') receivedStr = new String(buffer, 1, 3, "UTF-8"); else
									                   		     receivedStr = new String(buffer, 0, 4, "UTF-8");
						}
						MyApplication.getInstance().setProgReco("Reco en cours... "+receivedStr);
					} else {
						if (readBytes > 0)
						{
							int str_offset = 0;
							found = 1;
							// Any other non-empty reply is the final text after leading NNN%
							// groups are skipped, so 050%100%Bonjour yields Bonjour. The byte
							// offset also works as a character index because the skipped prefix is
							// ASCII.
							while (readBytes-str_offset >= 4 && found == 1)
							{
								found = 0;
								if (buffer[str_offset+0] >= '0' && buffer[str_offset+0] <= '9' && buffer[str_offset+1] >= '0' && buffer[str_offset+1] <= '9' && 
									buffer[str_offset+2] >= '0' && buffer[str_offset+2] <= '9' && buffer[str_offset+3] == '%') { found = 1; str_offset += 4; }
							}
							String receivedStr;
							if (str_offset == 0) receivedStr = new String(buffer, 0, readBytes, "UTF-8"); else {
								String receivedTotalStr = new String(buffer, 0, readBytes, "UTF-8");
								receivedStr = receivedTotalStr.substring(str_offset);
							}
							MyApplication.getInstance().setProgReco("Reco terminée");
							MyApplication.getInstance().setLastReco(receivedStr);
						}
					}
					
					socket_ok = 0;
					output.close();
				}
			} catch (IOException e) {
				socket_ok = 0;
			}
    	}
    }
    
    /**
     * Announces this exam to the recognition server on port 8990 with a reci_ line and then closes
     * the connection, using a 1000 ms connect timeout. It returns false when the name lookup or
     * the connect throws, and true once the line is written. When dynamic recognition is not 1, it
     * connects to nothing and returns true.
     */
    private boolean RequestReci()
    {
    	boolean bres;
    	int found;
    	bres = false;
    	OutputStream out;
    	socketi_ok = 0;
    	if (MyApplication.getInstance().getDynaReco() == 1)
    	{
    		if (socketi_ok == 0)
    		{
    			try {
    				
    				String url;
					
    				url = MyApplication.getInstance().getDynaRecoServer();
    				if (url.equals("")) url = MyApplication.getInstance().getNetworkURL();
							                
		            int i = url.length()-1;
		            if (url.endsWith("#")) url = url.substring(0, i);

		            found = 0; i = 7;
		            while (found == 0 && i < url.length()-1) {
		            	if (url.substring(i, i+1).compareTo(":") == 0) { url = url.substring(0, i); found = 1; }
		            	i += 1;
		            }

					if (url.regionMatches(true, 0, "https://", 0, 8)) {
						InetAddress addr = InetAddress.getByName (url.substring(8));
					    SocketAddress remoteAddr = new InetSocketAddress(addr, 8990);
				        socketi = new Socket();
				        socketi.connect(remoteAddr, 1000);
					} else {
						if (url.regionMatches(true, 0, "http://", 0, 7)) {
							InetAddress addr = InetAddress.getByName (url.substring(7));
						    SocketAddress remoteAddr = new InetSocketAddress(addr, 8990);
					        socketi = new Socket();
					        socketi.connect(remoteAddr, 1000);
						} else {
							InetAddress addr = InetAddress.getByName (url);
						    SocketAddress remoteAddr = new InetSocketAddress(addr, 8990);
					        socketi = new Socket();
					        socketi.connect(remoteAddr, 1000);
						}
					}				
				} catch (SocketException e) {
					return bres;
				} catch (IOException e) {
					return bres;
				} finally {
					socketi_ok = 1;
				}
    		}
    	}
    	try {
			if (socketi_ok == 1) {
				out = socketi.getOutputStream();
				PrintWriter output = new PrintWriter(out);
				output.println("reci_UUID_"+MyApplication.getInstance().getUUID()+"_USER_"+MyApplication.getInstance().getUsernameInUse()+"_ID_"+idexamen+"("+idtypedoc+")_END_");
				output.flush();
				output.close();
				socketi_ok = 0;
			}
			bres = true;
		} catch (IOException e) {
			socketi_ok = 0;
		}
    	return bres;
    }
    
    /**
     * Sets up the screen for one exam: it checks the id, probes the recognition server and picks a
     * layout by screen density. It then loads the name, urgency and sound length, creates the
     * player and recorder, starts the timer thread and wires every control. The caller must supply
     * the LastName, IdExamen and IdTypeDoc extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Every session starts on track 1. In multi-track mode, the Insert button switches between
        // tracks 1 and 2.
        MyApplication.getInstance().setTrack("1");

        boolean DynRecoNotReady = false;
        
        File SoundUrg;

    	screen_width = getResources().getDisplayMetrics().widthPixels;
    	screen_height = getResources().getDisplayMetrics().heightPixels;
    	factor = getResources().getDisplayMetrics().density;
		
    	Bundle bundle = getIntent().getExtras();
        String ln = bundle.getString("LastName");
        String id = bundle.getString("IdExamen");
        String td = bundle.getString("IdTypeDoc");
        idexamen = id;
        idtypedoc = td;

        // Rejects exam ids that would place the files outside the configured folder, and returns
        // RESULT_CANCELED before any view or thread is set up.
        if (!isInsideFolder("/EvvetixWL/"+MyApplication.getInstance().getFolder()+"/izd_"+idexamen)) {
        	setResult(RESULT_CANCELED);
        	finish();
        	return;
        }
	    
        // The configured value seeds this session's dynamic recognition flag, which is turned off
        // below if the server cannot be reached.
        MyApplication.getInstance().setDynaReco(MyApplication.getInstance().getDynaRecoConf());
        if (!MyApplication.getInstance().getApplicationMode().equals("h") && MyApplication.getInstance().getDynaReco() != 0)
        {
            // Android forbids network use on the UI thread, so the probe runs on a helper thread.
            // join makes onCreate wait for the result; the connect step is bounded by its 1000 ms
            // timeout.
            final boolean[] reci = new boolean[1];
            Thread thread = new Thread(new Runnable() { public void run() { reci[0] = RequestReci(); } });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            if (!reci[0]) 
            {
            	// With recognition off, the layout without the recognition editor is chosen, and a
            	// notice is shown in tvReco later.
            	MyApplication.getInstance().setDynaReco(0);
            	DynRecoNotReady = true;
            }
        }
        
        // Display type 1 forces the largest layout set, whatever the real density.
        if (MyApplication.getInstance().getDisplayType() == 1) factor = 3;
        
		// Layouts follow the density: below 1, below 1.5, below 2, below 3, and otherwise map to
		// view0 through view4. A density of exactly 2.0 therefore gets view3. Each size has a
		// recognition variant, used only outside mode h with recognition on.
		if (factor < 1)
		{
			if (!MyApplication.getInstance().getApplicationMode().equals("h") && MyApplication.getInstance().getDynaReco() != 0)
			{
				setContentView(R.layout.recorder_view0);
			} else {
				setContentView(R.layout.recorder_h_view0);
			}
			MyApplication.getInstance().setProgReco("0 ldpi f="+Float.toString(factor)+" w="+Integer.toString(screen_width)+" h="+Integer.toString(screen_height));
		} else {
				if (factor < 1.5)
				{
					if (!MyApplication.getInstance().getApplicationMode().equals("h") && MyApplication.getInstance().getDynaReco() != 0)
					{
						setContentView(R.layout.recorder_view1);
					} else {
						setContentView(R.layout.recorder_h_view1);
					}
					MyApplication.getInstance().setProgReco("1 mdpi f="+Float.toString(factor)+" w="+Integer.toString(screen_width)+" h="+Integer.toString(screen_height));
				} else {
						if (factor < 2)
						{
							if (!MyApplication.getInstance().getApplicationMode().equals("h") && MyApplication.getInstance().getDynaReco() != 0)
							{
								setContentView(R.layout.recorder_view2);
							} else {
								setContentView(R.layout.recorder_h_view2);
							}
							MyApplication.getInstance().setProgReco("2 hdpi f="+Float.toString(factor)+" w="+Integer.toString(screen_width)+" h="+Integer.toString(screen_height));
						} else {
							if (factor < 3)
							{
								if (!MyApplication.getInstance().getApplicationMode().equals("h") && MyApplication.getInstance().getDynaReco() != 0)
								{
									setContentView(R.layout.recorder_view3);
								} else {
									setContentView(R.layout.recorder_h_view3);
								}
								MyApplication.getInstance().setProgReco("3 xhdpi f="+Float.toString(factor)+" w="+Integer.toString(screen_width)+" h="+Integer.toString(screen_height));
						    } else {
								if (!MyApplication.getInstance().getApplicationMode().equals("h") && MyApplication.getInstance().getDynaReco() != 0)
								{
									setContentView(R.layout.recorder_view4);
								} else {
									setContentView(R.layout.recorder_h_view4);
								}
								MyApplication.getInstance().setProgReco("4 xxhdpi f="+Float.toString(factor)+" w="+Integer.toString(screen_width)+" h="+Integer.toString(screen_height));
						    }
						}
				}
		}
		
		// The density text stored above is replaced by an empty string before tvComment reads it.
		MyApplication.getInstance().setProgReco("");
		
	    findViewById(android.R.id.content).setBackgroundColor(Color.argb(255, 255, 255, 255));

	    tvName = (TextView) findViewById(R.id.tvName);
	    // Shows the LastName extra; ReadName may replace it from the .uri file.
	    tvName.setText(ln);
	    
	    // Base path, relative to external storage, shared by every file of this exam: the sound
	    // file and its .txt, .uri and .urg companions.
	    SoundPath = "/EvvetixWL/"+MyApplication.getInstance().getFolder()+"/izd_"+idexamen;
	    
	    ReadName();
	    SaveURI();
	    
	    if (ModeInsertion == 1) InsValue = "INS"; else InsValue = "OVR";
	    
	    // Only the first byte sets the urgency. buttonR writes Très urgent, Dans la semaine or
	    // Normal, whose first bytes are T, D and N. Any other first byte leaves UrgValue empty, so
	    // the first tick does not fill the basket; a missing file means Normal.
	    SoundUrg = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".urg");
	    if (SoundUrg.exists())
		{
			RandomAccessFile SoundRafUrg;
			try {
				SoundRafUrg = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".urg", "r");
				switch(SoundRafUrg.read())
				{
					case 'D': UrgValue = "Dans la sem.";
							 break;
					case 'N': UrgValue = "Normal";
							 break;
					case 'T': UrgValue = "Très urgent";
							 break;
				}
				SoundRafUrg.close();
			} catch (IOException e) {
			}			
		} else {UrgValue = "Normal";}
	    
	    File SoundCaf = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".caf");
	    if (SoundCaf.exists())
	    {
        	// A file shorter than the header holds no usable data and is deleted. Otherwise length
        	// and cursor are both set to the data size, so the cursor starts at the end.
        	if (SoundCaf.length() >= AudioRecorder.HEADER)
            {
                MyApplication.getInstance().setSoundLength(SoundCaf.length() - AudioRecorder.HEADER);
                MyApplication.getInstance().setSoundPosition(SoundCaf.length() - AudioRecorder.HEADER);
            }
        	else
            {
        		SoundCaf.delete();
        		MyApplication.getInstance().setSoundPosition(0);
        		MyApplication.getInstance().setSoundLength(0);
            }
	    } else {
    		MyApplication.getInstance().setSoundPosition(0);
    		MyApplication.getInstance().setSoundLength(0);
	    }
	    
	    // The stop flag must be 0 before background.start(); otherwise the thread would leave its
	    // loop after the first tick.
	    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
		plr = new AudioPlayer(SoundPath, checkForDebugMode());
		MyApplication.getInstance().setStopTimer(0);
		background.start();
		tvStatus = (TextView) findViewById(R.id.tvStatus);
	    tvComment = (TextView) findViewById(R.id.tvComment);
	    tvPosition = (TextView) findViewById(R.id.tvPosition);
	    tvBasket = (TextView) findViewById(R.id.tvBasket);
	    // Without the recognition layout, tvReco is the same view as tvComment, so recognition
	    // text and status share it.
	    if (!MyApplication.getInstance().getApplicationMode().equals("h") && MyApplication.getInstance().getDynaReco() != 0)
	    {
	    	tvReco = (TextView) findViewById(R.id.editTextReco);
	    } else {
	    	tvReco = tvComment;
	    }
	    
	    if (MyApplication.getInstance().getDynaReco() == 1) 
	    {
	    	tvComment.setText(MyApplication.getInstance().getProgReco());
	    	ReadText();
	    } else {
	    	tvComment.setText(MyApplication.getInstance().getDebugMsg());	    	
	    }
	    // Overwrites whatever ReadText or the debug message put in the view.
	    if (DynRecoNotReady) {
	    	tvReco.setText("Serveur de reco. dynamique inaccessible");
	    }
	    
	    Button buttonOverwrite = (Button) findViewById(R.id.buttonOverwrite);
	    // Toggles insert and overwrite mode, and only while not recording. From overwrite it
	    // returns to insert only when the track mode is not 1; from insert it switches to
	    // overwrite. With track mode 1 and overwrite already on, neither branch changes the mode
	    // and only the label is redrawn.
	    buttonOverwrite.setOnClickListener(new View.OnClickListener() {     
 	           
	           public void onClick(View v) {
	        	   String urg;
	        	   String ins;
	        	   if ((isRecording != 1) && (ModeInsertion == 0) && (MyApplication.getInstance().getTrackMode().compareTo("1") != 0)){
		   				// Both isPlaying branches run the same reset. They halt player and
		   				// recorder, merge any tail with CheckTail, change ModeInsertion and build
		   				// new objects, so the next recorder is created with the new mode. A halted
		   				// object is never reused.
		   				if (isPlaying == 1)
					    {
	    					isPlaying = 2;
	    					plr.halt();
						    isRecording = 3;
						    rec.halt();
					    	CheckTail(idexamen);
	    					ModeInsertion = 1;
	    					tvStatus.setText("  ||");
	    					isPlaying = -1;
	    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
						    isRecording = 0;
						    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
					    } else {
					    	isPlaying = 2;
					    	plr.halt();
						    isRecording = 3;
						    rec.halt();
					    	CheckTail(idexamen);
					    	ModeInsertion = 1;
	    					tvStatus.setText("  ||");
	    					isPlaying = -1;
	    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
						    isRecording = 0;
						    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
					    }
						// The urgency is read back from the basket text rather than kept in a
						// field, so the label must keep the exact words Normal or Très urgent.
						// Anything else is taken as Dans la sem.
						if (tvBasket.getText().toString().indexOf("Normal") >= 0) urg = "Normal";
						else if (tvBasket.getText().toString().indexOf("Très urgent") >= 0) urg = "Très urgent";
						else urg = "Dans la sem.";
			        	if (ModeInsertion == 1) ins = "INS"; else ins = "OVR";
						if (!urg.equals("") && !ins.equals("")) {
							if (MyApplication.getInstance().getTrackMode().equals("1")) {
								tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"]");
							} else {
								tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"][Bande "+MyApplication.getInstance().getTrack()+"]");
							}
						}
	        	   } else
	        	   { 
	        		   if ((isRecording != 1) && (ModeInsertion == 1))
	        		   {
	        		   if (isPlaying == 1)
					    {
	    					isPlaying = 2;
	    					plr.halt();
						    isRecording = 3;
						    rec.halt();
					    	CheckTail(idexamen);
	    					ModeInsertion = 0;
	    					tvStatus.setText("  ||");
	    					isPlaying = -1;
	    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
						    isRecording = 0;
						    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
					    } else {
					    	isPlaying = 2;
					    	plr.halt();
						    isRecording = 3;
						    rec.halt();
					    	CheckTail(idexamen);
					    	ModeInsertion = 0;
	    					tvStatus.setText("  ||");
	    					isPlaying = -1;
	    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
						    isRecording = 0;
						    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
					    }
	        		   }
	        		
						if (tvBasket.getText().toString().indexOf("Normal") >= 0) urg = "Normal";
						else if (tvBasket.getText().toString().indexOf("Très urgent") >= 0) urg = "Très urgent";
						else urg = "Dans la sem.";
			        	if (ModeInsertion == 1) ins = "INS"; else ins = "OVR";
						if (!urg.equals("") && !ins.equals("")) {
							if (MyApplication.getInstance().getTrackMode().equals("1")) {
								tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"]");
							} else {
								tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"][Bande "+MyApplication.getInstance().getTrack()+"]");
							}
						}
				    }
	           }
	       });
	    Button buttonRecord = (Button) findViewById(R.id.buttonRecord);
	    // Record press by state: 0 starts a new take, 1 schedules the stop, and 2 resumes a paused
	    // take. The transient state 3 is ignored.
	    buttonRecord.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   switch (isRecording)
	        	   {
	        	   		case 0:
	        	   				isRecording = 1;
	        	   				rec.start();
	        				    break;
	        	   		case 1:
	        	   				if (!stopping)
	        	   				{
	        	   					stopping = true;
	        	   					// The stop is delayed by 2000 ms through doStopRec. Until it
	        	   					// runs, the recorder keeps recording and further presses are
	        	   					// ignored.
	        	   					handler.postDelayed(doStopRec, 2000);
	        	   				}

	        	   				break;
	        	   		case 2:
	        	   				isRecording = 1;
	        	   				rec.resume_recording();
	        	   				break;
	        	   		default:
	        	   				break;
	        	   }
	           }
	       });
	    
	    Button buttonInsert = (Button) findViewById(R.id.buttonInsert);
	    // In track mode 1, this button only switches overwrite back to insert. In any other track
	    // mode it flips the active track between 1 and 2 while not recording. It then reloads
	    // length and cursor from SoundPath plus getCafExt() and puts the cursor at the end; a file
	    // shorter than the header is deleted.
	    buttonInsert.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   String urg;
	        	   String ins;
	        	   if (MyApplication.getInstance().getTrackMode().compareTo("1") == 0)
	        	   {
		        	   if ((isRecording != 1) && (ModeInsertion == 0)){
				   			if (isPlaying == 1)
						    {
		    					isPlaying = 2;
		    					plr.halt();
							    isRecording = 3;
							    rec.halt();
						    	CheckTail(idexamen);
		    					ModeInsertion = 1;
		    					tvStatus.setText("  ||");
		    					isPlaying = -1;
		    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
							    isRecording = 0;
							    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
						    } else {
						    	isPlaying = 2;
						    	plr.halt();
							    isRecording = 3;
							    rec.halt();
						    	CheckTail(idexamen);
						    	ModeInsertion = 1;
		    					tvStatus.setText("  ||");
		    					isPlaying = -1;
		    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
							    isRecording = 0;
							    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
						    }
	        	       }
						if (tvBasket.getText().toString().indexOf("Normal") >= 0) urg = "Normal";
						else if (tvBasket.getText().toString().indexOf("Très urgent") >= 0) urg = "Très urgent";
						else urg = "Dans la sem.";
						if (ModeInsertion == 1) ins = "INS"; else ins = "OVR";
						if (!urg.equals("") && !ins.equals("")) {
							if (MyApplication.getInstance().getTrackMode().equals("1")) {
								tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"]");
							} else {
								tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"][Bande "+MyApplication.getInstance().getTrack()+"]");
							}
						}
	        	   } else
	        	   {
		        	   if (isRecording != 1) {
			        		   if (isPlaying == 1)
						    {
		    					isPlaying = 2;
		    					plr.halt();
							    isRecording = 3;
							    rec.halt();
						    	CheckTail(idexamen);
						    	if (MyApplication.getInstance().getTrack().compareTo("1") == 0)MyApplication.getInstance().setTrack("2"); else MyApplication.getInstance().setTrack("1");
		    					tvStatus.setText("  ||");
					        	File SoundCaf = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + MyApplication.getInstance().getCafExt());
							    if (SoundCaf.exists())
							    {
						        	if (SoundCaf.length() >= AudioRecorder.HEADER)
						            {
						                MyApplication.getInstance().setSoundLength(SoundCaf.length() - AudioRecorder.HEADER);
						                MyApplication.getInstance().setSoundPosition(SoundCaf.length() - AudioRecorder.HEADER);
						            }
						        	else
						            {
						        		SoundCaf.delete();
						        		MyApplication.getInstance().setSoundPosition(0);
						        		MyApplication.getInstance().setSoundLength(0);
						            }
							    } else {
					        		MyApplication.getInstance().setSoundPosition(0);
					        		MyApplication.getInstance().setSoundLength(0);
							    }
		    					isPlaying = -1;
		    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
							    isRecording = 0;
							    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
						    } else {
						    	isPlaying = 2;
						    	plr.halt();
							    isRecording = 3;
							    rec.halt();
						    	CheckTail(idexamen);
						    	if (MyApplication.getInstance().getTrack().compareTo("1") == 0) MyApplication.getInstance().setTrack("2"); else MyApplication.getInstance().setTrack("1");
		    					tvStatus.setText("  ||");
					        	File SoundCaf = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + MyApplication.getInstance().getCafExt());
							    if (SoundCaf.exists())
							    {
						        	if (SoundCaf.length() >= AudioRecorder.HEADER)
						            {
						                MyApplication.getInstance().setSoundLength(SoundCaf.length() - AudioRecorder.HEADER);
						                MyApplication.getInstance().setSoundPosition(SoundCaf.length() - AudioRecorder.HEADER);
						            }
						        	else
						            {
						        		SoundCaf.delete();
						        		MyApplication.getInstance().setSoundPosition(0);
						        		MyApplication.getInstance().setSoundLength(0);
						            }
							    } else {
					        		MyApplication.getInstance().setSoundPosition(0);
					        		MyApplication.getInstance().setSoundLength(0);
							    }
		    					isPlaying = -1;
		    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
							    isRecording = 0;
							    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
							}
		        	       }
							if (tvBasket.getText().toString().indexOf("Normal") >= 0) urg = "Normal";
							else if (tvBasket.getText().toString().indexOf("Très urgent") >= 0) urg = "Très urgent";
							else urg = "Dans la sem.";
							if (ModeInsertion == 1) ins = "INS"; else ins = "OVR";
							if (!urg.equals("") && !ins.equals("")) {
								if (MyApplication.getInstance().getTrackMode().equals("1")) {
									tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"]");
								} else {
									tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"][Bande "+MyApplication.getInstance().getTrack()+"]");
								}
							}
	        	   }
	           }
	       });

	    Button buttonFRewind = (Button) findViewById(R.id.buttonFRewind);
	    // Hold-to-rewind. ACTION_DOWN resets player and recorder and sets isFRewind to 2 if
	    // playback was running or 1 if not; while the button is held, each timer tick moves the
	    // cursor back a tenth of the length. ACTION_UP resets again and restarts playback from the
	    // new cursor only for 2. Returning false lets the button run its own touch handling as
	    // well.
	    buttonFRewind.setOnTouchListener(new View.OnTouchListener(){

	          @Override
	          public boolean onTouch(View arg0, MotionEvent event) {
	           if (event.getAction()==MotionEvent.ACTION_DOWN){
	              // Both halves do nothing while recording, so a rewind cannot start during an
	              // active take.
	              if (isRecording != 1) {
		        		   if (isPlaying == 1)
					    {
	    					isPlaying = 2;
	    					plr.halt();
						    isRecording = 3;
						    rec.halt();
					    	CheckTail(idexamen);
	    					isPlaying = -1;
	    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
						    isRecording = 0;
						    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
						    isFRewind = 2;
					    } else {
					    	isPlaying = 2;
					    	plr.halt();
						    isRecording = 3;
						    rec.halt();
					    	CheckTail(idexamen);
	    					isPlaying = -1;
	    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
						    isRecording = 0;
						    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
						    isFRewind = 1;
					    }
	        	       }

	          }
	          if (event.getAction()==MotionEvent.ACTION_UP){
	        	  if (isRecording != 1) {
	        		  if (isFRewind != 0) {
	        			  if (isPlaying != 1) {
		        			  if (isFRewind == 2) {
		        				isFRewind = 0;
		        				isPlaying = 2;
		    					plr.halt();
							    isRecording = 3;
							    rec.halt();
						    	CheckTail(idexamen);
		    					isPlaying = 1;
		    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
		    					plr.start();
		    					plr.resume_playing();
		    				    isRecording = 0;
		    				    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
		        			  } else {
		    					isFRewind = 0;
		        				isPlaying = 2;
		    					plr.halt();
							    isRecording = 3;
							    rec.halt();
						    	CheckTail(idexamen);
		    					isPlaying = -1;
		    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
		    				    isRecording = 0;
		    				    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
		        			  }
	        			  }
	        		  }
	        	  }
	          }

	              return false;
	          }
	    });
	    
	    Button buttonPlay = (Button) findViewById(R.id.buttonPlay);
	    // Ignored while no sound exists. When not recording, it cycles the player: from -1 it
	    // starts the player thread and falls into the resume case, from 0 it resumes, and from 1
	    // it pauses. While recording, insert mode finishes the take and overwrite mode only pauses
	    // it; then a new player resumes at the cursor.
	    buttonPlay.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	  if (MyApplication.getInstance().getSoundLength() > 0) {
		        	   switch (isRecording)
		        	   {
		        	   		default:
		        	   				switch (isPlaying)
		        	   				{
		        	   					case -1:
		        	   							isPlaying = 1;
		        	   							plr.start();
		        	   							plr.resume_playing();
		        	   							// falls through to resume
		        	   					case 0:
			        	   						isPlaying = 1;
			        	   						plr.resume_playing();
			        	   						break;
		        	   					case 1:
		        	   				        	isPlaying = 0;
		        	   							plr.stop_playing();
		        	   							break;
		        	   					default: 
		        	   				        	break;
		        	   				}
		        				    break;
		        	   		case 1:
	        	   						if (ModeInsertion == 1)
		        	   					{
	        	   							isRecording = 3;
	        	   							rec.halt();
	        							    CheckTail(idexamen);
	        							    isRecording = 0;
	        							    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
		        	   					} else {
		        	   						isRecording = 2;
		        	   						rec.pause_recording();
		        	   							
		        	   					}
		        	   					isPlaying = 2;
		        	   					plr.halt();									
		        	   					isPlaying = 1;
		        	   					plr = new AudioPlayer(SoundPath, checkForDebugMode());
		        	   					plr.resume_playing();
	        	   						break;
		        	   }
	        	  }
	           }
	       });  
	    
	    Button buttonFForward = (Button) findViewById(R.id.buttonFForward);
	    // Hold-to-forward, the mirror of the rewind listener. isFForward makes each tick move the
	    // cursor ahead by a tenth of the length, clamped to the end of the data.
	    buttonFForward.setOnTouchListener(new View.OnTouchListener(){

	          @Override
	          public boolean onTouch(View arg0, MotionEvent event) {
	           if (event.getAction()==MotionEvent.ACTION_DOWN){
	              if (isRecording != 1) {
		        		   if (isPlaying == 1)
					    {
	    					isPlaying = 2;
	    					plr.halt();
						    isRecording = 3;
						    rec.halt();
					    	CheckTail(idexamen);
	    					isPlaying = -1;
	    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
						    isRecording = 0;
						    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
						    isFForward = 2;
					    } else {
					    	isPlaying = 2;
					    	plr.halt();
						    isRecording = 3;
						    rec.halt();
					    	CheckTail(idexamen);
	    					isPlaying = -1;
	    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
						    isRecording = 0;
						    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
						    isFForward = 1;
					    }
	        	       }

	          }
	          if (event.getAction()==MotionEvent.ACTION_UP){
	        	  if (isRecording != 1) {
	        		  if (isFForward != 0) {
	        			  if (isPlaying != 1) {
		        			  if (isFForward == 2) {
		        				isFForward = 0;
		        				isPlaying = 2;
		    					plr.halt();
							    isRecording = 3;
							    rec.halt();
						    	CheckTail(idexamen);
		    					isPlaying = 1;
		    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
		    					plr.start();
		    					plr.resume_playing();
		    				    isRecording = 0;
		    				    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
		        			  } else {
		    					isFForward = 0;
		        				isPlaying = 2;
		    					plr.halt();
							    isRecording = 3;
							    rec.halt();
						    	CheckTail(idexamen);
		    					isPlaying = -1;
		    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
		    				    isRecording = 0;
		    				    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
		        			  }
	        			  }
	        		  }
	        	  }
	          }

	              return false;
	          }
	    });
	    
	    Button buttonStart = (Button) findViewById(R.id.buttonStart);
	    // Moves the cursor to 0 after merging any tail, and keeps playback going from the start if
	    // it was playing. Ignored while recording.
	    buttonStart.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	 	           if (isRecording != 1) {
	               if (isPlaying == 1)
    		   {
					isPlaying = 2;
					plr.halt();
				    isRecording = 3;
				    rec.halt();
			    	CheckTail(idexamen);
			    	MyApplication.getInstance().setSoundPosition(0);
					isPlaying = 1;
				    plr = new AudioPlayer(SoundPath, checkForDebugMode());	
				    plr.start();
				    plr.resume_playing();
				    isRecording = 0;
				    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
	       } else {
				isPlaying = 2;
				plr.halt();
				isRecording = 3;
				rec.halt();
		    	CheckTail(idexamen);
		    	MyApplication.getInstance().setSoundPosition(0);
				isPlaying = -1;
				plr = new AudioPlayer(SoundPath, checkForDebugMode());	
				isRecording = 0;
				rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
	       }   
	           }
	           }
	       });	    
	    
	    Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
	    buttonDelete.setOnClickListener(new View.OnClickListener() {
	    	// Holds the cut position between the listener and the confirmation callback.
	    	long newLen = 0;
	           // Asks for confirmation, then cuts the sound file after the cursor. Nothing is cut
	           // while recording.
	           public void onClick(View v) {
	        // Create an alert box
        	   String title = "Question";
        	   String message = "Supprimer le son apr\u00e8s le curseur?";
        	   String button1String = "Oui";
        	   String button2String = "Non";

        	   AlertDialog.Builder ad = new AlertDialog.Builder(RecorderActivity.this);
        	   ad.setTitle(title);  // Set Alert box title
        	   ad.setMessage(message);  // Set Alert box message
        	   ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
            	   public void onClick(DialogInterface dialog, int which) {
            		   // Yes button clicked
            		   if (isRecording != 1) {
	            		   if (isPlaying == 1)
	   				    {
	       					isPlaying = 2;
	       					plr.halt();
	   					    isRecording = 3;
	   					    rec.halt();
	   				    	CheckTail(idexamen);
	   						// Truncates the file to header plus cursor: a cursor at 44100 leaves
	   						// HEADER+44100 bytes and a length of 44100. The cursor then steps back
	   						// 2 bytes to 44098, so it stays even-aligned inside the remaining
	   						// data. A failed truncate is ignored, and the stored length changes
	   						// anyway.
	   						newLen = MyApplication.getInstance().getSoundPosition();
	   						try {
								RandomAccessFile file = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + 
										                                     SoundPath + MyApplication.getInstance().getCafExt(), "rw");
	        					file.setLength(AudioRecorder.HEADER+newLen);
	        					file.close();
	   						} catch (IOException e) {
	   						}
	        				MyApplication.getInstance().setSoundLength(newLen);
	        				if (newLen >= 2L) newLen -= 2L;
	        				MyApplication.getInstance().setSoundPosition(newLen);
			   				// Updates the slider at once rather than waiting up to 500 ms for the
			   				// next tick.
			   				slider.setMax((int)(MyApplication.getInstance().getSoundLength()+MyApplication.getInstance().getTailLength()));
		    				slider.setProgress((int)MyApplication.getInstance().getSoundPosition());
							isPlaying = 1;
							plr = new AudioPlayer(SoundPath, checkForDebugMode());	
							plr.start();
							plr.resume_playing();
							isRecording = 0;
							rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
	   				    } else {
	   				    	isPlaying = 2;
	   				    	plr.halt();
	   					    isRecording = 3;
	   					    rec.halt();
	   				    	CheckTail(idexamen);
							newLen = MyApplication.getInstance().getSoundPosition();
	   						try {
								RandomAccessFile file = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + 
										                                     SoundPath + MyApplication.getInstance().getCafExt(), "rw");
	        					file.setLength(AudioRecorder.HEADER+newLen);
	        					file.close();
	   						} catch (IOException e) {
	   						}
	   						MyApplication.getInstance().setSoundLength(newLen);
	        				if (newLen >= 2L) newLen -= 2L;
	        				MyApplication.getInstance().setSoundPosition(newLen);
			   				slider.setMax((int)(MyApplication.getInstance().getSoundLength()+MyApplication.getInstance().getTailLength()));
		    				slider.setProgress((int)MyApplication.getInstance().getSoundPosition());
	   						isPlaying = -1;
	   						plr = new AudioPlayer(SoundPath, checkForDebugMode());	
	   						isRecording = 0;
	   						rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
	   				    }	   
	        	   }
            	   } //End of onClick(DialogInterface dialog, int which)
        	   }); //End of alert.setPositiveButton
        	   ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int which) {
            		   // Cancel button clicked
        		   }
        	   }); //End of alert.setNegativeButton
        	   // A cancelled dialog does nothing, just like the Non button.
        	   ad.setCancelable(true);
        	   ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		   public void onCancel(DialogInterface dialog) {
        		   }
        		});
        		ad.show();
           }
       });	   		
	    
	    Button buttonEnd = (Button) findViewById(R.id.buttonEnd);
	    buttonEnd.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	 	           if (isRecording != 1) {
		               if (isPlaying == 1)
	    		   {
						isPlaying = 2;
						plr.halt();
					    isRecording = 3;
					    rec.halt();
				    	CheckTail(idexamen);
				    	MyApplication.getInstance().setSoundPosition(MyApplication.getInstance().getSoundLength());
						isPlaying = 1;
					    plr = new AudioPlayer(SoundPath, checkForDebugMode());	
					    plr.start();
					    plr.resume_playing();
					    isRecording = 0;
					    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
		       } else {
					isPlaying = 2;
					plr.halt();
					isRecording = 3;
					rec.halt();
			    	CheckTail(idexamen);
			    	MyApplication.getInstance().setSoundPosition(MyApplication.getInstance().getSoundLength());
					isPlaying = -1;
					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
					isRecording = 0;
					rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
		           }
	           }
	       }
	    });
	    
	    Button buttonR = (Button) findViewById(R.id.buttonLowPriority);
	    // Cycles the urgency Normal → Très urgent → Dans la sem. → Normal, chosen from the current
	    // basket text, and rewrites the .urg file. An empty or unrecognized basket becomes Normal.
	    // Très urgent is written as UTF-8 because of its accented letter, and its first byte still
	    // reads as T in onCreate.
	    buttonR.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   RandomAccessFile RafUrg;
	        	   String urg = "";
	        		try {
	        			String UrgFile = Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".urg";
	        			File FileUrg2 = new File (UrgFile);
	        			FileUrg2.createNewFile();
	        			RafUrg = new RandomAccessFile(Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + ".urg", "rw");
	        			RafUrg.setLength(0);
	        			if (tvBasket.getText().toString().indexOf("Normal") >= 0) {
	        				RafUrg.write("Très urgent".getBytes("UTF-8"));
	        				urg = "Très urgent";
	        			}
	        			else if (tvBasket.getText().toString().indexOf("Très urgent") >= 0) {
	        				RafUrg.writeBytes("Dans la semaine");
	        				urg = "Dans la sem.";
	        			} else {
		        			RafUrg.writeBytes("Normal");
		        			urg = "Normal";
	        			}
	        			RafUrg.close();
	        		} catch (IOException e1) {
	        		}
					String ins;
					if (ModeInsertion == 1) ins = "INS"; else ins = "OVR";
					// urg stays empty when the .urg file could not be opened, and then the label
					// keeps its old text.
					if (!urg.equals("") && !ins.equals("")) {
						if (MyApplication.getInstance().getTrackMode().equals("1")) {
							tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"]");
						} else {
							tvBasket.setText("["+urg+"]"+"\n"+"["+ins+"][Bande "+MyApplication.getInstance().getTrack()+"]");
						}
					}
	           }
	       });
	    Button buttonN = (Button) findViewById(R.id.buttonNormal);
	    buttonN.setOnClickListener(new View.OnClickListener() {
	           // Ends the session: it halts both objects, merges the tail, saves text and name,
	           // stops the timer thread and closes the screen.
	           public void onClick(View v) {
    				isPlaying = 2;
    				plr.halt();
				    isRecording = 3;
				    rec.halt();
			    	CheckTail(idexamen);
			        setResult(RESULT_OK);
			        Bundle bundle = new Bundle();
			        bundle.putInt("count", (int)MyApplication.getInstance().getSoundLength());
			        bundle.putInt("err_code", rec.get_err_code());
			        //---Set the data to pass back---
			        Intent mIntent = new Intent();
			        mIntent.putExtras(bundle);
			        // This later setResult, carrying the Intent, replaces the result set just
			        // above. count is the data length in bytes cast to int, and err_code comes
			        // from the recorder.
			        setResult(RESULT_OK, mIntent);
			        if (MyApplication.getInstance().getDynaReco() == 1) SaveText();
			        SaveName();
			        MyApplication.getInstance().setStopTimer(1);
			        finish();
	           }
	       });
	    Button buttonV = (Button) findViewById(R.id.buttonVeryUrgent);
	    buttonV.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	// With the recognition layout this button requests recognition. Otherwise it
	        	// closes the screen like buttonN and also sets the asked-pause flag.
	        	if (!MyApplication.getInstance().getApplicationMode().equals("h") && MyApplication.getInstance().getDynaReco() != 0)
	        	{
		    		switch (isRecording)
		    		{
		    			// An active take is paused, and the player is replaced, before recognition
		    			// is requested.
		    			case 1:
		    				if (isPlaying == 1)
		    				{
		    					plr.stop_playing();
		    					isPlaying = 0;
		    				}
		    				isRecording = 2;
		    				rec.pause_recording();
		    				isPlaying = 2;
		    				plr.halt();
		    				isPlaying = -1;
		    				plr = new AudioPlayer(SoundPath, checkForDebugMode());	
		    				break;
		    		    default:
		    				break;
		    		}
		    		// The network call runs on a new thread: rec.reco() first, then RequestReco,
		    		// with the view update posted back through handler. DoneReco remembers the
		    		// last appended result, so the same text is not appended again on later
		    		// presses.
		    		new Thread(new Runnable() { public void run() {
		    		rec.reco();
		    		RequestReco();
		    		handler.post(new Runnable() { public void run() {
			    	tvComment.setText(MyApplication.getInstance().getProgReco());
			    	String l_reco = MyApplication.getInstance().getLastReco();
			    	String d_reco = MyApplication.getInstance().getDoneReco();
			    	if (l_reco.compareTo("") != 0 && l_reco.compareTo(d_reco) != 0) {
			    		tvReco.append(l_reco);
			    		MyApplication.getInstance().setLastReco("");
			    		MyApplication.getInstance().setDoneReco(l_reco);
			    	}
		    		} });
		    		} }).start();
	        	} else {
	        		isPlaying = 2;
	        		plr.halt();
				    isRecording = 3;
				    rec.halt();
			    	CheckTail(idexamen);
			        setResult(RESULT_OK);
			        Bundle bundle = new Bundle();
			        bundle.putInt("count", (int)MyApplication.getInstance().getSoundLength());
			        bundle.putInt("err_code", rec.get_err_code());
			        //---Set the data to pass back---
			        Intent mIntent = new Intent();
			        mIntent.putExtras(bundle);
			        setResult(RESULT_OK, mIntent);
			        if (MyApplication.getInstance().getDynaReco() == 1) SaveText();
			        SaveName();
			        MyApplication.getInstance().setAskedPauseFlag(1);
			        MyApplication.getInstance().setStopTimer(1);
			        finish();
	        	}
	           }
	       });
	    Button buttonC = (Button) findViewById(R.id.buttonClose);
	    // Same close sequence as buttonN, without the asked-pause flag.
	    buttonC.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
   				    isPlaying = 2;
    				plr.halt();
				    isRecording = 3;
				    rec.halt();
			    	CheckTail(idexamen);
			        setResult(RESULT_OK);
			        Bundle bundle = new Bundle();
			        bundle.putInt("count", (int)MyApplication.getInstance().getSoundLength());
			        bundle.putInt("err_code", rec.get_err_code());
			        //---Set the data to pass back---
			        Intent mIntent = new Intent();
			        mIntent.putExtras(bundle);
			        setResult(RESULT_OK, mIntent);
			        if (MyApplication.getInstance().getDynaReco() == 1) SaveText();
			        SaveName();
			        MyApplication.getInstance().setStopTimer(1);
			        finish();
	           }
	       });	    
	    
	    slider = (SeekBar) findViewById(R.id.seekBar);
	    // Only the release of a drag moves the cursor. The progress is rounded down to even with &
	    // 0xFFFFFFFE, so 1001 becomes 1000, and playback restarts there if it was running. Ignored
	    // while recording.
	    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	        @Override
	        public void onStopTrackingTouch(SeekBar b) {
	            if (isRecording != 1) {
	               if (isPlaying == 1)
	    		   {
    					isPlaying = 2;
    					plr.halt();
					    isRecording = 3;
					    rec.halt();
				    	CheckTail(idexamen);
						MyApplication.getInstance().setSoundPosition(b.getProgress() & 0xFFFFFFFE);
						isPlaying = 1;
					    plr = new AudioPlayer(SoundPath, checkForDebugMode());	
					    plr.start();
					    plr.resume_playing();
					    isRecording = 0;
					    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
	               } else {
    					isPlaying = 2;
    					plr.halt();
					    isRecording = 3;
					    rec.halt();
				    	CheckTail(idexamen);
						MyApplication.getInstance().setSoundPosition(b.getProgress() & 0xFFFFFFFE);
						isPlaying = -1;
    					plr = new AudioPlayer(SoundPath, checkForDebugMode());	
					    isRecording = 0;
					    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
	               }   
	           }
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar b) {
	        }

	        @Override
	        public void onProgressChanged(SeekBar b, int i, boolean f) {
	        }
	    });	   
	}
	
    /**
     * Returns true only when the canonical form of root+path has the exam folder as its direct
     * parent. Canonicalization resolves .. segments and symbolic links, and an I/O error counts as
     * outside. For izd_12 the parent is the folder; for an id of 1/2 the parent is izd_1, so it is
     * rejected.
     */
    private boolean isInsideFolder(String path) {
    	try {
    		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    		File folder = new File(root + "/EvvetixWL/" + MyApplication.getInstance().getFolder()).getCanonicalFile();
    		File target = new File(root + path).getCanonicalFile();
    		return folder.equals(target.getParentFile());
    	} catch (IOException e) {
    		return false;
    	}
    }

    /**
     * True only when Build.BRAND in lower case equals generic. The result is passed to every
     * AudioRecorder and AudioPlayer created here.
     */
    private boolean checkForDebugMode() { 
    	boolean inEmulator = "generic".equals(Build.BRAND.toLowerCase());
        boolean ISDEBUGMODE = true;
        if (!inEmulator) { ISDEBUGMODE = false; }
        return ISDEBUGMODE; 
    }
    
    /**
     * Advances the recorder one step from its current state: idle starts, paused resumes, and
     * recording stops any playback and pauses. Insert mode then halts the recorder, merges the
     * tail and builds a new recorder, while overwrite mode stays paused. In the recording case the
     * player is replaced too.
     */
    public void stopRec()
    {
        switch (isRecording)
        {
        	case 0:
        			isRecording = 1;
        			rec.start();
				    break;
        	case 1:
        			if (isPlaying == 1)
        			{
        				plr.stop_playing();
        				isPlaying = 0;
        			}
        			isRecording = 2;
        			rec.pause_recording();
        			if (ModeInsertion == 1)
        			{
        				isRecording = 3;
        				rec.halt();
					    CheckTail(idexamen);
					    isRecording = 0;
					    rec = new AudioRecorder(SoundPath, checkForDebugMode(), ModeInsertion);
        			} else {
        				isRecording = 2;
        				rec.pause_recording();
        			}
        			isPlaying = 2;
					plr.halt();									
					isPlaying = -1;
					plr = new AudioPlayer(SoundPath, checkForDebugMode());
        			break;
        	case 2:
        			isRecording = 1;
        			rec.resume_recording();
        			break;
        	default:
        			break;
        }
    }

    /**
     * Polls the recognition server for streamed text. A global counter advances every tick, and
     * only every eighth tick, about every 4 seconds, does network work, and only with recognition
     * on and a server URL ending in '#'. Each poll connects to port 8991 with a 1000 ms connect
     * timeout, sends reqt, and waits up to 4000 ms for one read. It stores progress with
     * setProgReco or text with setTextReco.
     */
    private void RequestReco2()
    {
    	int cnt;
    	InputStream in;
    	OutputStream out;

    	cnt = MyApplication.getInstance().getGlobalCounter();
    	cnt++;
    	// The counter wraps from 32767 to 0. Because 0 & 7 is 0, the wrap itself also triggers a
    	// poll.
    	if (cnt > 32767) cnt = 0;
    	MyApplication.getInstance().setGlobalCounter(cnt);
    	if ((cnt & 7) == 0)
    	{
    	
	    	socket2_ok = 0;
	    	if (MyApplication.getInstance().getDynaReco() == 1)
	    	{
	    		if (socket2_ok == 0)
	    		{
	    			try {
	    				String url;
						
	    				url = MyApplication.getInstance().getDynaRecoServer();
	    				if (url.equals("")) url = MyApplication.getInstance().getNetworkURL();
								                
			            // Polling is only done when the server URL ends with '#'
			            int i = url.length()-1;
			            if (url.endsWith("#")) url = url.substring(0, i); else return;

			            int found = 0; i = 7;
			            while (found == 0 && i < url.length()-1) {
			            	if (url.substring(i, i+1).compareTo(":") == 0) { url = url.substring(0, i); found = 1; }
			            	i += 1;
			            }

						if (url.regionMatches(true, 0, "https://", 0, 8)) {
							InetAddress addr = InetAddress.getByName (url.substring(8));
						    SocketAddress remoteAddr = new InetSocketAddress(addr, 8991);
					        socket2 = new Socket();
					        socket2.connect(remoteAddr, 1000);
						} else {
							if (url.regionMatches(true, 0, "http://", 0, 7)) {
								InetAddress addr = InetAddress.getByName (url.substring(7));
							    SocketAddress remoteAddr = new InetSocketAddress(addr, 8991);
						        socket2 = new Socket();
						        socket2.connect(remoteAddr, 1000);
							} else {
								InetAddress addr = InetAddress.getByName (url);
							    SocketAddress remoteAddr = new InetSocketAddress(addr, 8991);
						        socket2 = new Socket();
						        socket2.connect(remoteAddr, 1000);
							}
						}						
					} catch (SocketException e) {
					} catch (IOException e) {
					} finally {
						socket2_ok = 1;
					}
	    		}
	    		try {
					if (socket2_ok == 1 && socket2 != null) {
						out = socket2.getOutputStream();
						PrintWriter output = new PrintWriter(out);
						output.println("reqt");
						output.flush();
						
						// The read timeout keeps an idle server from blocking the timer thread for
						// more than 4 seconds; the resulting exception lands in the catch below.
						socket2.setSoTimeout(4000);
						in = socket2.getInputStream();
						byte[] buffer = new byte[10240];
						int readBytes = in.read(buffer);
						if (readBytes == 4 && buffer[3] == '%')
						{
							String receivedStr;
							if (buffer[0] == '0' && buffer[1] == '0') receivedStr = new String(buffer, 2, 2, "UTF-8"); else {
								if (buffer[0] == '0') receivedStr = new String(buffer, 1, 3, "UTF-8"); else
										                   		     receivedStr = new String(buffer, 0, 4, "UTF-8");
							}
							MyApplication.getInstance().setProgReco("Reco en cours... "+receivedStr);
						} else {
							if (readBytes > 0)
							{
								int str_offset = 0;
								int found = 1;
								while (readBytes-str_offset >= 4 && found == 1)
								{
									found = 0;
									if (buffer[str_offset+0] >= '0' && buffer[str_offset+0] <= '9' && buffer[str_offset+1] >= '0' && buffer[str_offset+1] <= '9' && 
										buffer[str_offset+2] >= '0' && buffer[str_offset+2] <= '9' && buffer[str_offset+3] == '%') { found = 1; str_offset += 4; }
								}
								// Single-byte replies are ignored. A reply starting with # loses
								// only that first byte, so #Bonjour stores Bonjour.
								if (readBytes > 1)
								{
									if (buffer[0] == '#') str_offset = 1;
									String receivedStr;
									if (str_offset == 0) receivedStr = new String(buffer, 0, readBytes, "UTF-8"); else {
										String receivedTotalStr = new String(buffer, 0, readBytes, "UTF-8");
										receivedStr = receivedTotalStr.substring(str_offset);
									}
									MyApplication.getInstance().setTextReco(receivedStr);
								}
							}
						}
						
						socket2_ok = 0;
						output.close();
					}
				} catch (IOException e) {
					socket2_ok = 0;
					try {
						socket2.close();
					} catch (IOException e2) {
					}
				}
	    	}
    	}
    }    
}
