/*
 * Records a mono AAC clip of up to three minutes into a temp file, lets the user play it back, and
 * returns the file's path to the caller. recordClick toggles between starting a fresh recorder on
 * a new temp file and stopping it; playClick toggles playback through a MediaPlayer that is built
 * on first play and released whenever a new recording starts. The finish override releases both
 * and always reports RESULT_OK, adding a "path" extra only while a file is held, which is why
 * cancelClick deletes and clears the file before finishing. The recording and playing flags drive
 * the toggles and the button labels.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zensatro.R;

import java.io.File;
import java.io.IOException;

public class RecordAudioActivity extends Activity {

	Button recordButton;
	Button playButton;
	Button doneButton;

	MediaRecorder recorder;
	MediaPlayer mediaPlayer;
	File audioFile;
	private boolean recording = false;
	private boolean playing = false;
	int time;

	public void cancelClick(View view) {
		if (audioFile != null) {
			audioFile.delete();
		}
		audioFile = null;
		finish();
	}

	public void doneClick(View view) {
		finish();
	}

	@Override
	public void finish() {
		if (recorder != null) {
			recorder.release();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		Intent data = new Intent();
		if (audioFile != null) {
			String path = audioFile.getAbsolutePath();
			data.putExtra("path", path);
		}
		// Cancel also reports RESULT_OK, so the caller tells the cases apart only by whether
		// "path" is present.
		setResult(RESULT_OK, data);
		super.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_audio);
		recordButton = (Button) findViewById(R.id.recordButton);
		playButton = (Button) findViewById(R.id.playButton);
		doneButton = (Button) findViewById(R.id.doneButton);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void playClick(View view) {
		if (playing) {
			stopPlaying();
		} else {
			try {
				// The player is set up once per recording and reused for each later play until
				// recordClick releases it.
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// audioFile comes from recordClick, which enables the play button only after a
					// recording stops.
					mediaPlayer.setDataSource(audioFile.getAbsolutePath());
					mediaPlayer.prepare();
					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							stopPlaying();
						}
					});
				}
				mediaPlayer.start();
				playButton.setText(R.string.generic_actions_stop);
				playing = true;
			} catch (Exception e) {
				mediaPlayer.release();
				mediaPlayer = null;
				e.printStackTrace();
				Toast.makeText(this, R.string.message_unable_to_play, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void stopPlaying() {
		// Pause rather than stop keeps the player prepared, so the next start needs no prepare;
		// seeking to 1 ms rewinds it so the next play starts from the beginning.
		mediaPlayer.pause();
		mediaPlayer.seekTo(1);
		playButton.setText(R.string.generic_actions_play);
		playing = false;
	}

	public void recordClick(View view) {
		if (recording) {
			recording = false;
			recordButton.setText(R.string.generic_actions_record);
			playButton.setEnabled(true);
			doneButton.setEnabled(true);
			// The stopped recorder is kept and released when the next recording starts or in
			// finish.
			recorder.stop();
			recorder.reset();
		} else {
			try {
				if (recorder != null) {
					recorder.release();
				}
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// 180000 ms is three minutes; with one channel at 44100 Hz and 96000 bits per
				// second.
				recorder.setMaxDuration(180000);
				recorder.setAudioChannels(1);
				recorder.setAudioSamplingRate(44100);
				recorder.setAudioEncodingBitRate(96000);
				// The previous take is deleted first, so at most one temp file is held at a time.
				if (audioFile != null) {
					audioFile.delete();
				}
				audioFile = File.createTempFile("audio", ".m4a");
				String audioPath = audioFile.getAbsolutePath();
				recorder.setOutputFile(audioPath);
				// The old player points at the deleted file, so it is dropped and the next play
				// builds one for the new file.
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}

				try {
					recorder.prepare();
				} catch (IOException e) {
					Log.e(this.getClass().getName(), "prepare() failed");
				}

				recorder.start();
				recording = true;
				recordButton.setText(R.string.generic_actions_stop);
				playButton.setText(R.string.generic_actions_play);
				playButton.setEnabled(false);
			} catch (Exception e) {
				// On any failure the file reference is cleared, so finish returns no path for it.
				audioFile = null;
				e.printStackTrace();
				Toast.makeText(this, R.string.message_unable_to_record, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
