/*
 * Exercises EditMessageActivity's attach buttons end to end under Robolectric with native
 * graphics, feeding back the results other apps would return: gallery picks, camera and recorder
 * files, an audio recording and a location fix. jpeg encodes a real image; media builds a short
 * file header for a given brand; gallery inserts a MediaStore row and writes the bytes to the path
 * that row reports; file writes bytes to a path. attach presses a button, answers the chooser
 * dialog and returns the intent the activity started, which the test later passes to receiveResult
 * with the result it fakes. Most flows end by sending the message and reading the stored message
 * and media records back from the server.
 */
package com.zensatro.ui;

import static com.zensatro.ui.MessagesTest.last;
import static com.zensatro.ui.MessagesTest.send;
import static com.zensatro.ui.MessagesTest.text;
import static com.zensatro.ui.MessagesTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.R;
import com.zensatro.ui.activities.EditMessageActivity;
import com.zensatro.ui.activities.RecordAudioActivity;
import com.zensatro.ui.activities.TelestratorActivity;
import com.zensatro.ui.activities.VideoRecorderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Attachments of a message: photos, videos, an audio note and the location, as the other apps hand them back. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageAttachmentsTest extends AppTestCase {

	static byte[] jpeg() {
		// An actual 800 by 600 image is encoded at quality 90, so the bytes decode as a picture,
		// unlike notAPicture in a later test.
		Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The start of an ISO media file of that brand ("mp42" video, "M4A " audio). */
	static byte[] media(String brand) {
		// ISO-8859-1 maps each char of the string to exactly one byte.
		return ("\0\0\0\u0018ftyp" + brand + "\0\0\0\0").getBytes(StandardCharsets.ISO_8859_1);
	}

	static File file(File file, byte[] data) throws IOException {
		// Parent folders are created first, because the provider's path or a temp name may point
		// into a folder that does not exist yet.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	/** Put a file in the device's gallery (the MediaStore) as the camera would; @return its content Uri. */
	static Uri gallery(Activity activity, Uri collection, String name, String type, byte[] data) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, type);
		Uri uri = activity.getContentResolver().insert(collection, values);
		// The inserted row's DATA column names the file the provider assigned; the bytes are
		// written there so the Uri can be opened later.
		try (Cursor row = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			row.moveToFirst();
			file(new File(row.getString(0)), data);
		}
		return uri;
	}

	/**
	 * The platform asks the media provider to scan the file: Uri an app hands the camera; Robolectric's fake provider
	 * has no scan, this one answers with the file's Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Turns the path in arg into a file Uri under EXTRA_STREAM; call is the only method
			// here that answers with data.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true lets the provider count as started.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Press the attach button, choose the dialog's option, @return the intent it started. */
	static Intent attach(Activity edit, int button, boolean chooseExisting) {
		click(edit.findViewById(button));
		// true chooses an existing item (a pick) and false the capture option, as the tests below
		// show.
		answerDialog(chooseExisting);
		// peek, rather than get, leaves the intent in the started queue for the caller.
		return shadowOf(edit).peekNextStartedActivity();
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both 0, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static File temp(String name) throws IOException {
		// Each call creates a new temporary folder, so names never clash between calls.
		return new File(Files.createTempDirectory("messages").toFile(), name);
	}

	@Test
	public void attachPhotoVideoAudioAndLocation() throws Exception {
		logIn(JANE, JANE_PASSWORD);
		EditMessageActivity edit = show(EditMessageActivity.class);
		type(edit, R.id.message_subject_field, "My look");
		type(edit, R.id.message_content_field, "Like this, with a note");

		// a photo from the gallery, annotated
		Uri photo = gallery(edit, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.jpg", "image/jpeg", jpeg());
		Intent pick = attach(edit, R.id.attach_photo_button, true);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Once the picked photo comes back, the screen asks whether to annotate it.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals("Do you want to annotate the picture?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answerDialog(true);
		Intent annotate = shadowOf(edit).peekNextStartedActivity();
		TelestratorActivity telestrator = follow(edit, TelestratorActivity.class);
		View canvas = telestrator.findViewById(R.id.telestrator_view);
		// One stroke across the canvas: down, move, up.
		touch(canvas, MotionEvent.ACTION_DOWN, 20, 20);
		touch(canvas, MotionEvent.ACTION_MOVE, 120, 90);
		touch(canvas, MotionEvent.ACTION_UP, 200, 150);
		// an id only the layout uses: not pinned to R.java's number
		click(telestrator.findViewById(telestrator.getResources().getIdentifier("save_drawing_button", "id", telestrator.getPackageName())));
		assertTrue(telestrator.isFinishing());
		// The result Uri points to the annotated file; its length is later compared with the first
		// stored media record.
		File markup = new File(shadowOf(telestrator).getResultIntent().getData().getPath());
		shadowOf(edit).receiveResult(annotate, shadowOf(telestrator).getResultCode(), shadowOf(telestrator).getResultIntent());

		// a video from the gallery
		Uri video = gallery(edit, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", media("mp42"));
		pick = attach(edit, R.id.attach_video_button, true);
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
		ViewGroup rows = edit.findViewById(R.id.layout_images);
		// The rows are the address field at 0, the photo at 1 and the video at 2.
		assertEquals("Video", text(rows.getChildAt(2), R.id.txtTitle));

		// an audio note; the shadow MediaRecorder writes nothing, so the test puts the recording in its file
		click(edit.findViewById(R.id.attach_audio_button));
		Intent recording = shadowOf(edit).peekNextStartedActivity();
		RecordAudioActivity recorder = follow(edit, RecordAudioActivity.class);
		click(recorder.findViewById(R.id.recordButton));
		// While recording, the button reads Stop and done is disabled; the second press stops the
		// recording.
		assertEquals("Stop", text(recorder, R.id.recordButton));
		assertFalse(recorder.findViewById(R.id.doneButton).isEnabled());
		click(recorder.findViewById(R.id.recordButton));
		click(recorder.findViewById(R.id.doneButton));
		// The file is written only after done, at the path the recorder returns in the "path"
		// extra.
		file(new File(shadowOf(recorder).getResultIntent().getStringExtra("path")), media("M4A "));
		shadowOf(edit).receiveResult(recording, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.imgCheckAudio).getVisibility());

		// the location: a fix from the network provider
		click(edit.findViewById(R.id.attach_location_button));
		// Send stays disabled while a location is being looked up.
		assertFalse(edit.findViewById(R.id.send_message_button).isEnabled());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(29.3013);
		fix.setLongitude(-94.7977);
		shadowOf((LocationManager) edit.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idling the looper delivers the simulated fix to the listener.
		shadowOf(Looper.getMainLooper()).idle();
		// With the fix in, the address field reads "(unknown location)" and the place check mark
		// shows.
		assertEquals("(unknown location)", text(edit, R.id.address_field));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.imgCheckPlace).getVisibility());

		send(edit);
		JsonObject sent = last("messages");
		assertEquals("My look", sent.get("subject").getAsString());
		assertEquals(29.3013, sent.get("latitude").getAsDouble(), 1e-9);
		assertEquals(-94.7977, sent.get("longitude").getAsDouble(), 1e-9);
		assertEquals(1, sent.getAsJsonArray("photos").size());
		assertEquals(1, sent.getAsJsonArray("videos").size());
		assertTrue(sent.get("audio").getAsString().startsWith(server.baseUrl() + "/media/"));
		// Media ids follow the order the attachments were added: photo 1, video 2, audio 3.
		assertEquals("image/jpeg", server.find("media", 1).get("content_type").getAsString());
		assertEquals(markup.length(), server.find("media", 1).get("size").getAsLong());
		assertEquals("video/mp4", server.find("media", 2).get("content_type").getAsString());
		assertEquals("audio/mp4", server.find("media", 3).get("content_type").getAsString());
	}

	@Test
	@Config(instrumentedPackages = "com.zensatro.ui.activities") // the location time-out reads the clock
	public void cameraPhotoRecordedVideoAndRefusals() throws Exception {
		// Registers MediaScanner under the "media" authority, so scan calls during the camera flow
		// get a file Uri back.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		logIn(JANE, JANE_PASSWORD);
		EditMessageActivity edit = show(EditMessageActivity.class);
		type(edit, R.id.message_subject_field, "From the chair");
		type(edit, R.id.message_content_field, "Taken just now");

		// the camera app writes the picture where it is told
		Intent camera = attach(edit, R.id.attach_photo_button, false);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data, because the picture was written at the EXTRA_OUTPUT
		// path the intent passed.
		file(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg());
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		// Declines annotation, so the camera file itself is attached.
		answerDialog(false);

		// a video recorded in VideoRecorderActivity, handed back as it hands its file back
		Intent record = attach(edit, R.id.attach_video_button, false);
		assertEquals(VideoRecorderActivity.class.getName(), record.getComponent().getClassName());
		shadowOf(edit).receiveResult(record, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(temp("rec.mp4"), media("mp42")))));

		// over 10 MB: refused
		File big = temp("big.mp4");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// setLength gives an 11 MB file without writing its content, just over the 10 MB
			// limit.
			file.setLength(11 * EditMessageActivity.ONE_MB);
		}
		record = attach(edit, R.id.attach_video_button, false);
		shadowOf(edit).receiveResult(record, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
		assertEquals("The video is larger than 10 MB", ShadowToast.getTextOfLatestToast());
		ViewGroup rows = edit.findViewById(R.id.layout_images);
		// Three rows, namely the address field, the photo and the first video, so the oversized
		// video was not added.
		assertEquals(3, rows.getChildCount());

		// no fix within 30 s
		click(edit.findViewById(R.id.attach_location_button));
		// 32 seconds of looper time passes the 30 second limit for a fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
		assertEquals("Your location could not be found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The time-out enables send again, and the message goes out without coordinates.
		assertTrue(edit.findViewById(R.id.send_message_button).isEnabled());

		send(edit);
		JsonObject sent = last("messages");
		assertEquals(1, sent.getAsJsonArray("photos").size());
		assertEquals(1, sent.getAsJsonArray("videos").size());
		assertTrue(sent.get("latitude").isJsonNull());
		assertEquals("image/jpeg", server.find("media", 1).get("content_type").getAsString());
	}

	@Test
	public void aRecordingThatCannotBePlayed() {
		// a call in a state the player does not allow throws, as it does on a device
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		RecordAudioActivity recorder = show(RecordAudioActivity.class);
		click(recorder.findViewById(R.id.recordButton));
		click(recorder.findViewById(R.id.recordButton));
		// the shadow MediaRecorder writes nothing: the empty recording cannot be loaded, each time play is pressed
		for (int press = 1; press <= 2; press++) {
			click(recorder.findViewById(R.id.playButton));
			// The toast count equals the press number, so each press shows exactly one toast, and
			// the button label is reset to Play each time.
			assertEquals(press, ShadowToast.shownToastCount());
			assertEquals("Unable to play the recording", ShadowToast.getTextOfLatestToast());
			assertEquals("Play", text(recorder, R.id.playButton));
		}
	}

	@Test
	public void pictureThatCannotBeReadAndVideoAppWithoutVideo() throws Exception {
		logIn(JANE, JANE_PASSWORD);
		EditMessageActivity edit = show(EditMessageActivity.class);
		byte[] notAPicture = "not a picture".getBytes(StandardCharsets.ISO_8859_1);
		Uri photo = gallery(edit, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "broken.jpg", "image/jpeg", notAPicture);
		// The gallery row holds bytes that are not an image, so attaching it fails with an error
		// toast.
		shadowOf(edit).receiveResult(attach(edit, R.id.attach_photo_button, true), Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals("An error occurred, please try again", ShadowToast.getTextOfLatestToast());
		// A recorder result with no data Uri is refused.
		shadowOf(edit).receiveResult(attach(edit, R.id.attach_video_button, false), Activity.RESULT_OK, new Intent());
		assertEquals("The video could not be attached", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ViewGroup) edit.findViewById(R.id.layout_images)).getChildCount()); // the address field alone

		type(edit, R.id.message_subject_field, "Nothing attached");
		type(edit, R.id.message_content_field, "Just text");
		send(edit);
		// With nothing attached the message still sends, with an empty photos array.
		assertEquals(0, last("messages").getAsJsonArray("photos").size());
	}

	@Test
	@Config(instrumentedPackages = "com.zensatro.ui.activities") // the location time-out reads the clock
	public void rotateWhileLocating() {
		logIn(JANE, JANE_PASSWORD);
		ActivityController<EditMessageActivity> screen = Robolectric.buildActivity(EditMessageActivity.class).setup();
		click(screen.get().findViewById(R.id.attach_location_button));
		LocationManager locations = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
		// Asking for the location registers exactly one update listener.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		screen.recreate();
		// The looper is run past the time-out after recreate, to check nothing fires for the old
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
		assertNull("no time-out dialog for the screen that is gone", ShadowAlertDialog.getLatestAlertDialog());
		// Recreating the screen removed the location listener, and no time-out dialog appeared.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}
}
