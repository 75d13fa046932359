/*
 * Captures the microphone on its own thread and writes each block of samples at the shared
 * SoundPosition, so recording over existing sound overwrites it in place and recording at the end
 * extends the file. After each block it updates SoundPosition and SoundLength. pause_recording and
 * resume_recording stop and restart the AudioRecord between blocks, and halt ends the loop and
 * joins. get_err_code gives -1 when the microphone cannot be initialised, -2 after a file error,
 * or the negative value a read returned. When DynaReco is 1, every block is also appended to a
 * static buffer, which reco drains and sends over a socket to port 8990.
 */
package com.evvetix.evvetix;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * Records into the CAF file of a dictation from MyApplication's SoundPosition: a 4096-byte header,
 * then mono 16-bit big-endian samples at 11025 Hz. In insert mode the sound after the position is
 * first moved to the tail file, which RecorderActivity.CheckTail puts back after halt().
 */
public class AudioRecorder extends Thread {

	/**
	 * AudioPlayer reads the same file using these two values, so changing either one changes both
	 * the format written here and the way it is played back.
	 */
	static final int SAMPLE_RATE = 11025;
	static final int HEADER = 4096;

	// Echantillons enregistres depuis le dernier reco(), pour la reconnaissance dynamique
	private static final ByteArrayOutputStream recoBuffer = new ByteArrayOutputStream();

	private final String SoundPath;
	private final boolean debug;
	private final int ModeInsertion;
	private volatile boolean running = true;
	private volatile boolean paused = false;
	private volatile int count = 0;
	private volatile int err_code = 0;

	public AudioRecorder(String SoundPath, boolean debug, int ModeInsertion) {
		this.SoundPath = SoundPath;
		this.debug = debug;
		this.ModeInsertion = ModeInsertion;
	}

	@Override
	public void run() {
		String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + MyApplication.getInstance().getCafExt();
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 2048);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		try {
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				error(-1, "AudioRecord non disponible");
				return;
			}
			RandomAccessFile raf = new RandomAccessFile(FileName, "rw");
			// A new or shorter-than-header file gets the header first, so sample data begins at
			// byte HEADER.
			if (raf.length() < HEADER) writeHeader(raf);
			long pos = MyApplication.getInstance().getSoundPosition();
			long len = raf.length() - HEADER;
			// Insert mode, with the position before the end: with 10000 bytes of data and pos
			// 4000, the last 6000 bytes go to the tail file, the data is cut to 4000, and
			// TailLength and SoundLength are set to 6000 and 4000.
			if (ModeInsertion == 1 && pos < len) {
				// La fin du son attend dans le fichier .tail
				byte[] tail = new byte[(int)(len - pos)];
				raf.seek(HEADER + pos);
				raf.readFully(tail);
				OutputStream out = new FileOutputStream(FileName + ".tail");
				out.write(tail);
				out.close();
				raf.setLength(HEADER + pos);
				MyApplication.getInstance().setTailLength(tail.length);
				len = pos;
				MyApplication.getInstance().setSoundLength(len);
			}
			// The shorts buffer holds half as many entries as the byte buffer has bytes, so one
			// read converts to at most bufferSize bytes.
			short[] samples = new short[bufferSize / 2];
			byte[] bytes = new byte[bufferSize];
			debug("Enregistrement");
			while (running) {
				if (paused) {
					// Pausing stops the AudioRecord itself, and the next active pass calls
					// startRecording again.
					if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
					Thread.sleep(20);
					continue;
				}
				if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) audioRecord.startRecording();
				int n = audioRecord.read(samples, 0, samples.length);
				// A negative count is an AudioRecord error code; it is kept as err_code and ends
				// the loop. An empty read only waits 10 ms.
				if (n < 0) {
					error(n, "Erreur de lecture " + n);
					break;
				}
				if (n == 0) {
					Thread.sleep(10);
					continue;
				}
				for (int i = 0; i < n; i++) {
					// Each sample is stored high byte first: 0x1234 becomes 0x12 then 0x34.
					bytes[2*i] = (byte)(samples[i] >> 8);
					bytes[2*i+1] = (byte)samples[i];
				}
				// The write goes at HEADER + pos, which overwrites existing sound when pos is
				// inside it.
				raf.seek(HEADER + pos);
				raf.write(bytes, 0, 2*n);
				if (MyApplication.getInstance().getDynaReco() == 1) {
					synchronized (recoBuffer) {
						recoBuffer.write(bytes, 0, 2*n);
					}
				}
				pos += 2*n;
				count += 2*n;
				// len only grows: with len 8000 and pos 2000, writing 1000 bytes leaves len at
				// 8000.
				if (pos > len) len = pos;
				MyApplication.getInstance().setSoundLength(len);
				MyApplication.getInstance().setSoundPosition(pos);
			}
			raf.close();
			debug("Fin d'enregistrement");
		} catch (IOException e) {
			error(-2, e.toString());
		} catch (InterruptedException e) {
		} finally {
			audioRecord.release();
		}
	}

	// En-tete CAF : caff, desc (11025 Hz, lpcm entier signe big-endian, 16 bits, mono), free, data
	private void writeHeader(RandomAccessFile raf) throws IOException {
		// The file is truncated and rebuilt. After the 8-byte caff header with version 1 and flags
		// 0 comes the desc chunk, whose size is 32.
		raf.setLength(0);
		raf.writeBytes("caff");
		raf.writeShort(1);
		raf.writeShort(0);
		raf.writeBytes("desc");
		raf.writeLong(32);
		raf.writeDouble(SAMPLE_RATE);
		raf.writeBytes("lpcm");
		// Following the format ID come flags 0, 2 bytes per packet, 1 frame per packet, 1 channel
		// and 16 bits per channel.
		raf.writeInt(0);
		raf.writeInt(2);
		raf.writeInt(1);
		raf.writeInt(1);
		raf.writeInt(16);
		raf.writeBytes("free");
		// 64 is the caff header plus the desc chunk plus this chunk's own 12-byte header, and 16
		// is the data chunk header plus its edit count. The padding is therefore 4016 bytes, and
		// samples start exactly at byte 4096.
		raf.writeLong(HEADER - 16 - 64);
		raf.write(new byte[HEADER - 16 - 64]);
		raf.writeBytes("data");
		// A data size of -1 is the CAF value for a data chunk that runs to the end of the file, so
		// the header never needs rewriting as the sound grows.
		raf.writeLong(-1);
		raf.writeInt(0);
	}

	private void error(int code, String msg) {
		err_code = code;
		debug(msg);
	}

	private void debug(String msg) {
		if (debug) MyApplication.getInstance().setDebugMsg(msg);
	}

	public void pause_recording() {
		paused = true;
	}

	public void resume_recording() {
		paused = false;
	}

	public void halt() {
		if (getState() == State.NEW) return;
		running = false;
		try {
			join();
		} catch (InterruptedException e) {
		}
	}

	public int get_count() {
		return count;
	}

	public int get_err_code() {
		return err_code;
	}

	// Envoie au serveur de reconnaissance le son enregistre depuis le dernier appel
	public void reco() {
		if (MyApplication.getInstance().getDynaReco() != 1) return;
		byte[] data;
		// The buffer is copied and reset under its lock, so the recording thread can keep
		// appending during the send; later bytes wait for the next call.
		synchronized (recoBuffer) {
			data = recoBuffer.toByteArray();
			recoBuffer.reset();
		}
		String url = MyApplication.getInstance().getDynaRecoServer();
		// An empty DynaRecoServer falls back to the network URL. The host is what is left after
		// dropping a trailing '#', an http or https scheme, and everything from the first ':' or
		// '/'.
		if (url.equals("")) url = MyApplication.getInstance().getNetworkURL();
		String host = url.replaceFirst("#$", "").replaceFirst("^(?i)https?://", "").replaceFirst("[:/].*$", "");
		try {
			// The port is always 8990, and any port in the URL is discarded.
			Socket socket = new Socket(host, 8990);
			OutputStream out = socket.getOutputStream();
			// The header line ends with the byte count after '_END_ ', and exactly that many raw
			// big-endian sample bytes follow it.
			out.write(("data_UUID_" + MyApplication.getInstance().getUUID() + "_USER_" + MyApplication.getInstance().getUsernameInUse() + "_ID_" + MyApplication.getInstance().getIdExamen() + "_END_ " + data.length + "\n").getBytes("UTF-8"));
			out.write(data);
			out.flush();
			socket.close();
		} catch (IOException e) {
			// A failed connection or write only sets the debug message; the drained bytes are not
			// put back.
			debug(e.toString());
		}
	}
}
