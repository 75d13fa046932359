/*
 * Plays the dictation's sound file through an AudioTrack on its own thread, starting at the shared
 * SoundPosition in MyApplication and moving that position forward by each chunk written.
 * resume_playing and stop_playing only switch the playing flag, and the first resume starts the
 * thread. halt ends the loop and joins, so the track is released before halt returns. While
 * playback is paused, or the position has reached the end of the data, the loop pauses the track
 * and polls every 20 ms. The count field totals the bytes played.
 */
package com.evvetix.evvetix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Plays the CAF file of a dictation from MyApplication's SoundPosition to its end, moving the
 * position as it goes.
 */
public class AudioPlayer extends Thread {

	private final String SoundPath;
	private final boolean debug;
	private volatile boolean running = true;
	private volatile boolean playing = false;
	private volatile int count = 0;

	public AudioPlayer(String SoundPath, boolean debug) {
		this.SoundPath = SoundPath;
		this.debug = debug;
	}

	@Override
	public void run() {
		String FileName = Environment.getExternalStorageDirectory().getAbsolutePath() + SoundPath + MyApplication.getInstance().getCafExt();
		// The buffer is at least 2048 bytes even when the platform minimum is smaller, and each
		// read chunk is the same size.
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(AudioRecorder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 2048);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, AudioRecorder.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		try {
			RandomAccessFile raf = new RandomAccessFile(FileName, "r");
			byte[] bytes = new byte[bufferSize];
			debug("Lecture");
			while (running) {
				long pos = MyApplication.getInstance().getSoundPosition();
				// The header is left out, so pos and len are both offsets into the sample data
				// rather than into the file.
				long len = raf.length() - AudioRecorder.HEADER;
				if (!playing || pos >= len) {
					if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) track.pause();
					Thread.sleep(20);
					continue;
				}
				if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) track.play();
				// The chunk is the smaller of the buffer and what remains, rounded down to an even
				// number so no 16-bit sample is split: with a 2048-byte buffer and 1001 bytes
				// left, n is 1000.
				int n = (int)Math.min(bytes.length, len - pos) & ~1;
				raf.seek(AudioRecorder.HEADER + pos);
				// The bytes of each pair are swapped next, to undo the file's high-byte-first
				// order before the data reaches the track.
				raf.readFully(bytes, 0, n);
				// Les echantillons du fichier sont big-endian
				for (int i = 0; i < n; i += 2) {
					byte b = bytes[i];
					bytes[i] = bytes[i+1];
					bytes[i+1] = b;
				}
				track.write(bytes, 0, n);
				count += n;
				// Writing the position back lets other code follow playback, and the next pass
				// reads it again, so a position changed elsewhere is picked up.
				MyApplication.getInstance().setSoundPosition(pos + n);
			}
			raf.close();
		} catch (IOException e) {
			debug(e.toString());
		} catch (InterruptedException e) {
		} finally {
			track.release();
		}
	}

	private void debug(String msg) {
		if (debug) MyApplication.getInstance().setDebugMsg(msg);
	}

	public void resume_playing() {
		playing = true;
		// Lecture demandee pendant l'enregistrement, sans start()
		if (getState() == State.NEW) start();
	}

	public void stop_playing() {
		playing = false;
	}

	public void halt() {
		// A thread that was never started only returns here. Otherwise running is cleared and join
		// waits for run to leave its loop and release the track.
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
}
