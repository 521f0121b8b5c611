/*
 * Records a video from the camera into a new .mp4 file and returns the file's Uri as the activity
 * result, or RESULT_CANCELED when nothing usable was recorded. Recording needs both an opened
 * camera (from onResume) and a created preview surface (surfaceCreated), and whichever arrives
 * second calls startRecording. The stop button, the size-limit callback onInfo and onPause all end
 * in stopRecording, which releases the recorder, sets the result and finishes. While recording, a
 * Handler redraws the elapsed time once a second.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a video with the camera into the client's video directory, showing the elapsed time,
 * until the stop button is pressed or the size limit is reached. The result's data is the file's
 * Uri.
 *
 */
@SuppressWarnings("deprecation")
public class VideoRecorderActivity extends Activity implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener {
	private static final String TAG = "ZensaTro.VideoRecorderActivity";

	/** Largest video, as the message editor accepts it. */
	private static final long MAX_FILE_SIZE = EditMessageActivity.VIDEO_MAX_SIZE;

	private SurfaceView surfaceView;
	private TextView timerText;

	private Camera camera;
	private MediaRecorder recorder;
	private File videoFile;
	/**
	 * Set and cleared by the surface callbacks; onResume reads it so that recording starts only
	 * once the preview surface exists.
	 */
	private boolean surfaceReady = false;
	/**
	 * True only between a successful recorder.start() and releaseRecorder; it decides whether
	 * stop() is called and whether the video counts.
	 */
	private boolean recording = false;
	/**
	 * Set by onInfo so that releaseRecorder still counts the video when stop() throws after the
	 * recorder stopped itself at the limit.
	 */
	private boolean sizeLimitReached = false;
	/**
	 * Taken from elapsedRealtime, so the shown time does not jump when the wall clock changes.
	 */
	private long startTime;

	private final Handler timerHandler = new Handler();
	/**
	 * Reposts itself every 1000 ms until releaseRecorder removes it from the handler.
	 */
	private final Runnable timerTick = new Runnable() {
		@Override
		public void run() {
			showElapsedTime();
			timerHandler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_recorder);
		surfaceView = (SurfaceView) findViewById(R.id.surface_camera);
		timerText = (TextView) findViewById(R.id.txtTimer);
		surfaceView.getHolder().addCallback(this);
		// recording is still false here, so this shows 0:00 until recording starts.
		showElapsedTime();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Camera.open() throws when the camera is busy, and it can return null when the device
			// has no back-facing camera; both cases end the activity cancelled.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "camera not opened", e);
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, R.string.get_camera_parameters, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// When the surface was created before the camera opened, surfaceCreated could not start
		// recording, so it starts here instead.
		if (surfaceReady) {
			startRecording();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (recording) {
			// the camera can't be kept in the background: hand back what has been recorded
			stopRecording(null);
		}
		// Runs after stopRecording, whose releaseRecorder locks the camera back before it is
		// released here.
		releaseCamera();
	}

	/**
	 * Stops the recording and hands the video back.
	 *
	 * @param view <b>stop</b> button pressed.
	 */
	public void stopRecording(View view) {
		// Reached when stop is pressed before recording began, or when the activity pauses without
		// a recording.
		if (!recording) {
			Log.d(TAG, "nothing recorded");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// False when stop() failed without the size limit having been reached; the partial file is
		// then deleted.
		boolean recorded = releaseRecorder();
		if (recorded) {
			Log.d(TAG, "video recorded to " + videoFile + " (" + videoFile.length() + " bytes)");
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(videoFile)));
		} else {
			videoFile.delete();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
		// Only the size-limit event is handled; the recorder sends it once the size set by
		// setMaxFileSize is reached.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			sizeLimitReached = true;
			Toast.makeText(this, R.string.message_attach_video_reach_size_limit, Toast.LENGTH_LONG).show();
			stopRecording(null);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		// The !recording test keeps a second surface creation from starting another recorder.
		if (camera != null && !recording) {
			startRecording();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "preview " + width + "x" + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	private void startRecording() {
		SurfaceHolder holder = surfaceView.getHolder();
		try {
			// The file is created before the camera is touched, so every failure path after this
			// point can delete it.
			videoFile = newVideoFile();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Unlocking hands the camera to MediaRecorder; releaseRecorder locks it again.
			camera.unlock();

			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// Prefers the 480p profile, then the low-quality one; setProfile also sets the output
			// format and encoders, which the last branch sets by hand.
			if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
				recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
			} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_LOW)) {
				recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
			} else {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			recorder.setOutputFile(videoFile.getAbsolutePath());
			recorder.setMaxFileSize(MAX_FILE_SIZE);
			recorder.setOnInfoListener(this);
			recorder.setPreviewDisplay(holder.getSurface());
			// prepare must follow every setting and precede start; a failure here or in start
			// leaves recording false.
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			recordingFailed(e);
			return;
		} catch (RuntimeException e) {
			recordingFailed(e);
			return;
		}
		// Reached only when every step above succeeded.
		recording = true;
		startTime = SystemClock.elapsedRealtime();
		timerHandler.post(timerTick);
		Log.d(TAG, "recording to " + videoFile);
	}

	/**
	 * recording is still false here, so releaseRecorder skips stop() and only resets, releases and
	 * relocks.
	 */
	private void recordingFailed(Exception e) {
		Log.e(TAG, "recording not started", e);
		releaseRecorder();
		if (videoFile != null) {
			videoFile.delete();
		}
		Toast.makeText(this, R.string.message_unable_to_record, Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * @return a new, empty .mp4 file in the client's video directory.
	 */
	private File newVideoFile() throws IOException {
		File dir = ZensaTroClient.getInstance().getVideoDir();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("no video directory " + dir);
		}
		// A second-resolution local timestamp, formatted with Locale.US so the digits are always
		// ASCII.
		String name = "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(dir, name + ".mp4");
		// createNewFile returns false when the name is taken, so two recordings in the same second
		// get name.mp4 and then name_1.mp4.
		for (int i = 1; !file.createNewFile(); i++) {
			file = new File(dir, name + "_" + i + ".mp4");
		}
		return file;
	}

	/**
	 * @return true when a video was recorded.
	 */
	private boolean releaseRecorder() {
		// Stops the timer first so no tick runs against a released recorder.
		timerHandler.removeCallbacks(timerTick);
		// The flag is read and cleared together, so a later call finds no recording and skips
		// stop().
		boolean recorded = recording;
		recording = false;
		if (recorder != null) {
			if (recorded) {
				try {
					recorder.stop();
				} catch (RuntimeException e) {
					// the recorder has stopped itself at the size limit, or had no data yet
					Log.w(TAG, "recorder not stopped", e);
					// After the size limit the recorder has already stopped, so the video still
					// counts; otherwise the stop failure means no usable video.
					recorded = sizeLimitReached;
				}
			}
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			// Takes the camera back from the recorder so releaseCamera can stop the preview and
			// release it.
			camera.lock();
		}
		return recorded;
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void showElapsedTime() {
		// Integer division drops milliseconds: 125400 ms gives 125 s, shown as 2:05.
		long seconds = recording ? (SystemClock.elapsedRealtime() - startTime) / 1000 : 0;
		timerText.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
	}
}
