/*
 * Thread that runs a full-duplex audio path at 44100 Hz. It reads mono 16-bit microphone input
 * into a shared buffer, passes that buffer to native processing, and writes the whole buffer to a
 * stereo 16-bit output stream. While recording is false the thread idles. Clearing running ends
 * the loop and releases both devices.
 */
package com.ralsatia.loopstack;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

class LoopStackAudioLoop extends Thread {	
	private AudioTrack track;
	private AudioRecord recorder;
	private byte[] buffer;
	private int bufferSize;
	public volatile boolean running;
	public volatile boolean recording;
	
	private static native void nativeProcess(byte[] buffer);
	
	LoopStackAudioLoop() {
		int min_track = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		int min_rec = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Double the track buffer until half of it
		// holds at least the minimum record buffer
		bufferSize = min_track;
		// Example: with min_track 4096 and min_rec 3000, 2048 < 3000 doubles the size to 8192,
		// then 4096 >= 3000 ends the loop, so the recorder gets a 4096-byte buffer.
		while (bufferSize / 2 < min_rec) {
			bufferSize *= 2;
		}
		
		track = new AudioTrack(AudioManager.STREAM_MUSIC,
				44100,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				44100,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize / 2);
		buffer = new byte[bufferSize];

    	running = true;
    	recording = false;
	}

	public final int getBufferSize() {
		return bufferSize;
	}
	
	@Override
    public void run() {
		if (track == null) return;
		track.play();
		recorder.startRecording();
		while (running) {
		    if(recording) {
		        // Half the buffer in mono and the full buffer in stereo hold the same number of
		        // 16-bit frames.
		        recorder.read(buffer, 0, bufferSize / 2);
		        nativeProcess(buffer);
		        track.write(buffer, 0, bufferSize);
		    } else {
		        try {
		            sleep(10);
		        } catch (Exception e) {
		        }
		    }
		}
		track.stop();
		recorder.stop();
		track.release();
		recorder.release();
    }
}
