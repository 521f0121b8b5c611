/*
 * Builds a message to a vendor or client from a subject, a body and optional attachments, and
 * sends it through MessagingService. Each attach button starts another activity under its own
 * request code, and onActivityResult routes each result to a branch that stores it in shared
 * state: media rows in buttonImgUris, the recorded audio path in audioPath and the chosen
 * recipient in customer. A network location comes through LocationTimeOutListener, whose
 * one-second Handler tick gives up after 30 seconds. sendMessage reads all of that state into a
 * Message and locks the form while the request runs. setResponse unlocks it and closes the screen
 * on success.
 */
package com.zensatro.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.controller.WsCallBack;
import com.zensatro.controller.services.MessagingService;
import com.zensatro.model.Account;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Location;
import com.zensatro.model.Message;
import com.zensatro.model.ResponseModel;
import com.zensatro.ui.components.CustomButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Edit a message to a vendor or client.<br>
 * <br>
 * A message has a subject, content, and attachments. Attachments can be :
 * <ul>
 * <li>a location</li>
 * <li>an audio file</li>
 * <li>pictures</li>
 * <li>videos</li>
 * </ul>
 */
public class EditMessageActivity extends AbstractActivity implements WsCallBack {

    /* Request codes for different capabilities. */
    private static final int TELESTRATE_ACTIVITY = 1564;
    /**
     * Each code must stay distinct, because onActivityResult tells results apart only by this
     * number.
     */
    private static final int TAKE_PHOTO_ACTIVITY = 1881;
    private static final int PICK_PHOTO_ACTIVITY = 1959;
    private static final int PICK_CUSTOMER_ACTIVITY = 1976;
    private static final int RECORD_AUDIO_ACTIVITY = 1999;
    private static final int PICK_VIDEO_ACTIVITY = 2001;
    private static final int RECORD_VIDEO_ACTIVITY = 2002;

    /**
     * Byte unit for the video limit: 1024 * 1024 = 1048576 bytes.
     */
    public static final long ONE_MB = 1024 * 1024;
    /**
     * 10 * 1048576 = 10485760 bytes; onActivityResult refuses larger videos and shows the limit as
     * 10485760 / 1048576 = 10.
     */
    public static final long VIDEO_MAX_SIZE = ONE_MB * 10; // MAX videos size that the app can attach
    /**
     * These boxed values are stored as row view tags, and sendMessage compares a tag to them with
     * ==, so it relies on getTag returning the very object that setTag stored.
     */
    public static final Integer MEDIA_TYPE_IMAGE = 1;
    public static final Integer MEDIA_TYPE_VIDEO = 2;

    /**
     * Assigned in onCreate only when the user is a vendor; disableFields and enableFields check
     * the same condition before touching it.
     */
    TextView customerField;
    TextView subjectField, contentField, addressField;
    /**
     * Set by LocationTimeOutListener when a fix arrives and cleared by attachLocation; non-null
     * means a location is attached, which also keeps the attachment area visible.
     */
    Location location;
    Account customer;
    /**
     * Path returned by the audio recorder; non-null means audio is attached, and attachAudio uses
     * it to choose between recording and removing.
     */
    String audioPath;
    private Geocoder geocoder;
    /**
     * Created lazily on the first attachLocation, together with locationListener, so both are null
     * until then and stopListenting checks them.
     */
    private LocationManager locationManager;
    /**
     * One entry per attachment row, keyed by the inflated row layout; the value is the file to
     * send and is replaced when an annotated copy comes back from the telestrator.
     */
    private Map<LinearLayout, Uri> buttonImgUris;
    /**
     * True between disableFields and enableFields; deleteAttachment ignores clicks while it is
     * set.
     */
    private boolean isSending = false;
    /**
     * File Uri handed to the camera as EXTRA_OUTPUT and read back when TAKE_PHOTO_ACTIVITY
     * returns, because the photo is written there rather than returned in the result Intent.
     */
    private Uri cameraPhotoUri = null;
    /**
     * When non-null, the video branch of onActivityResult uses it instead of the result Intent's
     * data and then clears it.
     */
    private Uri cameraVideoUri = null;
    /**
     * Row of the photo most recently added, waiting for a TELESTRATE_ACTIVITY result; reset to
     * null once that result or a save failure is handled.
     */
    private LinearLayout telestratedLayout = null;
    /**
     * A single listener reused across attachLocation calls; its own isRunning flag keeps a second
     * timer from starting.
     */
    private LocationTimeOutListener locationListener;

    /**
     * These (otherwise unused) magic numbers come from the EXIF spec.
     */
    private static int degreesToExifOrientation(final int angle) {
        // Maps a rotation in degrees to an EXIF orientation value: 90 gives 6, 180 gives 3 and 270
        // gives 8, while any other angle, including 0, gives 1.
        return angle == 90 ? 6 : (angle == 180 ? 3 : (angle == 270 ? 8 : 1));
    }

    /**
     * Builds a timestamped file path in a ZensaTro folder under the public Pictures directory and
     * creates the folder if needed; no file is written here. Returns null when the folder cannot
     * be created or when type is neither image nor video.
     */
    private File getOutputMediaFile(int type) {
        File mediaFile = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ZensaTro");

        // mkdirs is tried only when the folder is missing; if that fails the method logs and
        // returns null.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.w(getClass().getName(), "failed to create directory");

        } else {
            // Names are IMG_ or VID_ followed by the yyyyMMdd_HHmmss timestamp and the extension.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            // type is an int here, so the Integer constant is unboxed and compared by value.
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            } else if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            }
        }

        return mediaFile;
    }

    /**
     * Wraps getOutputMediaFile in a file Uri so it can serve as a camera output target.
     */
    private Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Callback for the "Record audio note" button.<br>
     * Start the {@link RecordAudioActivity}. The result will be handled by the usual {@link #onActivityResult(int, int, Intent)} method.
     * <hr>
     * XML declaration : android:onClick="attachAudio"
     * 
     * @param source
     * The button instance.
     */
    public void attachAudio(View source) {
        // A null audioPath means nothing is attached, so the click starts recording; otherwise the
        // same button removes the audio and restores the plain icon, black text and hidden check
        // mark.
        if (audioPath == null) {

            Intent intent = new Intent(this, RecordAudioActivity.class);
            startActivityForResult(intent, RECORD_AUDIO_ACTIVITY);
        } else {
            audioPath = null;
            CustomButton audioButton = (CustomButton) findViewById(R.id.attach_audio_button);

            audioButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio, 0, 0);
            audioButton.setTextColor(Color.BLACK);
            findViewById(R.id.imgCheckAudio).setVisibility(View.GONE);
        }
    }

    // -------------------------------------------------------------------
    // LOCATION ATTACHMENT
    // -------------------------------------------------------------------

    /**
     * Callback for the "Attach location" button.<br>
     * Attempt to get the current network geolocation and add it to the message; if one was previously attached, remove it instead.<br>
     * Give up and notify the user if the location service did not respond after 30 seconds.
     * <hr>
     * XML declaration : android:onClick="attachLocation"
     * 
     * @param source
     * The button instance.
     */
    public void attachLocation(View source) {
        // The same button toggles: with no location it starts a lookup, otherwise it removes the
        // attached location.
        if (location == null) {

            // Cannot send message unless the location is available or cancelled by the user.
            findViewById(R.id.send_message_button).setEnabled(false);
            showSpinner(this);

            // The manager and listener are created once and reused for later lookups.
            if (locationManager == null) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationListener = new LocationTimeOutListener();
            }

            // Starts the time-out timer; onStart does nothing while a previous lookup is still
            // running, so repeated clicks do not stack timers.
            locationListener.onStart();

            // Network provider with zero minimum time and zero minimum distance, so any update is
            // delivered; onLocationChanged removes the updates after the first fix.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                    locationListener);
        } else {
            location = null;
            addressField.setVisibility(View.GONE);
            // The address is shown inside the images area (onLocationChanged makes that area
            // visible), so the area is hidden only when no media rows remain.
            if (buttonImgUris.isEmpty()) {
                LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.layout_images);
                imagesLayout.setVisibility(View.GONE);
            }

            CustomButton locationButton = ((CustomButton) findViewById(R.id.attach_location_button));

            locationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.place, 0, 0);
            locationButton.setTextColor(Color.BLACK);
            findViewById(R.id.imgCheckPlace).setVisibility(View.GONE);
        }
    }

    /**
     * Display an error dialog telling the user that the location attempt failed.
     * <p>
     * This is just a helper method.
     */
    public void showNoLocationDialog() {
        // Runs from the listener's timer after the time-out and undoes what attachLocation set up
        // (the spinner, the disabled send button and the location updates) before showing the
        // dialog.
        hideSpinner(EditMessageActivity.this);
        findViewById(R.id.send_message_button).setEnabled(true);
        this.stopListenting();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.messages_location_services_failed_title);
        builder.setMessage(R.string.messages_location_services_failed_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Stop {@link LocationListener} if it is currently running.
     * <p>
     * This is just a helper method.
     */
    public void stopListenting() {

        // Both stay null until attachLocation has run once, so finish and onDestroy can call this
        // even when no lookup was ever started.
        if (locationListener != null && locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    // -------------------------------------------------------------------
    // PHOTO ATTACHMENT
    // -------------------------------------------------------------------

    /**
     * Callback for the "Attach photo" button: offers "Take photo" or "Choose existing".
     * <p>
     * Start an activity intent for results. The results will be handled by the usual {@link #onActivityResult(int, int, Intent)} method.
     * <hr>
     * XML declaration : android:onClick="attachPhoto"
     * 
     * @param source
     * The button instance.
     */
    public void attachPhoto(View source) {
        // The positive button picks from the gallery and the negative one opens the camera; both
        // results arrive in onActivityResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.message_attach_a_picture) + ":");
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.message_choose_existing) + "...",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, PICK_PHOTO_ACTIVITY);
                    }
                }).setNegativeButton(getString(R.string.message_take_picture) + "...",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // A fresh target file is chosen before each capture and kept in
                                // cameraPhotoUri, because the photo is read from that file when
                                // the camera returns.
                                cameraPhotoUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                                startActivityForResult(intent, TAKE_PHOTO_ACTIVITY);
                            }
                        });
        builder.show();
    }

    /**
     * Callback for the "Attach video" button: offers "Record video" or "Choose existing".
     * <p>
     * Start an activity intent for results. The results will be handled by the usual {@link #onActivityResult(int, int, Intent)} method.
     * <hr>
     * XML declaration : android:onClick="attachVideo"
     * 
     * @param source
     * The button instance.
     */
    public void attachVideo(View source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.message_attach_a_video) + ":");
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.message_choose_existing) + "...",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The result is handled by the video branch of onActivityResult under
                        // PICK_VIDEO_ACTIVITY.
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("video/*");
                        startActivityForResult(intent, PICK_VIDEO_ACTIVITY);
                    }
                }).setNegativeButton(getString(R.string.message_record_video) + "...",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The recorder's result comes back under RECORD_VIDEO_ACTIVITY,
                                // and its Intent data supplies the video Uri because
                                // cameraVideoUri is not set here.
                                Intent intent = new Intent(EditMessageActivity.this,
                                        VideoRecorderActivity.class);
                                startActivityForResult(intent, RECORD_VIDEO_ACTIVITY);
                            }
                        });
        builder.show();
    }

    /**
     * Convert a content provider's ambiguous {@link Uri} into a file-based {@link Uri}.
     * 
     * @param uri
     * The original Uri qualifying a content provider.
     * @return The file-based Uri behind the original uri.
     */
    public Uri convertUri(Uri uri) {
        // Extract original Uri
        String[] proj = {MediaStore.Images.Media.DATA};

        // Reads the DATA column, the file path on the device, of the media row behind the content
        // Uri; managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(uri, proj, null, null, null);
        startManagingCursor(cursor);

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first row is read.
        cursor.moveToFirst();

        // Create new path
        String path = cursor.getString(column_index);
        File file = new File(path);
        Uri convertedUri = Uri.fromFile(file);

        return convertedUri;
    }

    /**
     * Builds a timestamped VID_ .mp4 file Uri in a videos folder under the public DCIM directory
     * and creates the folder if needed; it returns null when the folder cannot be created. The
     * file itself is not created.
     */
    private static Uri getOutputVideoUri() {
        Uri videoUri = null;
        String state = Environment.getExternalStorageState();

        if (state != null) {
            File mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "videos");

            // Create a storage directory if it does not exist
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                // Create a media file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File mediaFile = new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
                videoUri = Uri.fromFile(mediaFile);
            }
        }

        return videoUri;
    }

    /**
     * Decodes the image with subsampling so its longer side ends up about maxSize pixels, in two
     * passes over the stream: the first reads only the bounds, the second the pixels. Content Uris
     * are first turned into file Uris. Returns null when decoding yields no bitmap; after an
     * IOException it logs and returns the bitmap as far as it got, which is null at that point.
     */
    private Bitmap createThumbnailFromUri(Uri uri, int maxSize) {
        Bitmap bm = null;

        if (uri.getScheme().equals("content")) {
            uri = convertUri(uri);
        }

        InputStream input = null;

        try {
            // inJustDecodeBounds fills only outWidth and outHeight and allocates no pixels; the
            // stream is then closed and reopened because the first pass consumed it.
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            input = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();

            int originalWidth = onlyBoundsOptions.outWidth;
            int originalHeight = onlyBoundsOptions.outHeight;

            // sample down according to the longer side
            int resizeScale;
            // Example: a 2592x1944 image with maxSize 640 uses the width, ceil(2592 / 640) =
            // ceil(4.05) = 5, so the decoder subsamples by that factor; an image smaller than
            // maxSize gives 1, which means full size.
            if (originalWidth > originalHeight) {
                resizeScale = (int) Math.ceil((double) originalWidth / maxSize);
            } else {
                resizeScale = (int) Math.ceil((double) originalHeight / maxSize);
            }

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = resizeScale;
            input = getContentResolver().openInputStream(uri);
            bm = BitmapFactory.decodeStream(input, null, bitmapOptions);
            if (bm == null) {
                return null;
            }

            Log.d(getClass().getName(), "image width  : " + bm.getWidth());
            Log.d(getClass().getName(), "image height : " + bm.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the second stream whether or not decoding succeeded; errors on close are
            // ignored.
            try {
                input.close();
            } catch (Exception e) {
            }
        }
        return bm;
    }

    /**
     * Content Uris read the MediaStore ORIENTATION column, stored in degrees, and convert it with
     * degreesToExifOrientation; file Uris read the EXIF tag directly, with ORIENTATION_NORMAL as
     * the default. Any other scheme, an empty cursor or an EXIF read error leaves 1, the normal
     * orientation.
     */
    public int exifOrientationTForImage(Uri uri) {
        int exifOrientation = 1;// gives the default exifOrientation value
        if (uri.getScheme().equals("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor c = getContentResolver().query(uri, projection, null, null, null);
            // Column 0 is the only projected column.
            if (c.moveToFirst()) {
                final int rotation = c.getInt(0);
                exifOrientation = degreesToExifOrientation(rotation);
            }
            c.close();
        } else if (uri.getScheme().equals("file")) {
            try {
                ExifInterface oldExif = new ExifInterface(uri.getPath());
                final int defaultOrientation = ExifInterface.ORIENTATION_NORMAL;
                exifOrientation = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        defaultOrientation);
            } catch (IOException ioe) {
                Log.e(getClass().getName(), "Error checking exif", ioe);
            }
        }
        return exifOrientation;
    }

    /**
     * Turns an attachment Uri into a file path for Message: content Uris go through the DATA
     * column and file Uris give their path directly; other schemes, a null cursor or a missing
     * column give null.
     */
    private String getPath(Uri uri) {
        String path = null;
        if (uri.getScheme().equals("content")) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, proj, null, null, null);

            if (cursor != null) {
                startManagingCursor(cursor);
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    path = cursor.getString(column_index);
                } catch (IllegalArgumentException iae) {
                    iae.printStackTrace();
                }
            }
        } else if (uri.getScheme().equals("file")) {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Callback for the activities launched when selecting/taking photos/videos or recording audio.<br>
     * See {@link #attachAudio(View)} and {@link #attachPhoto(View)} for more information on the received Uri.<br>
     * <p>
     * Use this callback to setup audio notes for messages or images.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        /* 1. Result from PICK_PHOTO_ACTIVITY or TAKE_PHOTO_ACTIVITY (from attachPhoto ()) */
        if ((PICK_PHOTO_ACTIVITY == requestCode || TAKE_PHOTO_ACTIVITY == requestCode)
                && RESULT_OK == resultCode) {
            Uri imgUri = null;
            // The camera writes the photo to cameraPhotoUri, so its result Intent is not used; a
            // gallery pick carries its Uri in the Intent data.
            if (TAKE_PHOTO_ACTIVITY == requestCode) {
                imgUri = cameraPhotoUri;
            } else {
                imgUri = data.getData();
            }

            if (imgUri != null) {

                /* Retrieve EXIF orientation */
                int exifOrientation = 1;
                // Orientation is read before the content Uri is converted, so content Uris use the
                // MediaStore column rather than the file's EXIF; a failure here keeps 1.
                try {
                    exifOrientation = exifOrientationTForImage(imgUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (imgUri.getScheme().equals("content")) {
                    imgUri = convertUri(imgUri);
                }

                // A picked item whose file path contains "video" is passed on as a video pick with
                // the same Intent, and the photo branch stops there.
                if (imgUri.getPath().contains("video")) {
                    // The picked file is a video: handle it as a video attachment
                    onActivityResult(PICK_VIDEO_ACTIVITY, RESULT_OK, data);
                    return;
                }

                // Downscales so the longer side is about 640 pixels; a null result aborts with an
                // error toast before any row is added.
                Bitmap scaledBitmap = createThumbnailFromUri(imgUri, 640);
                if (scaledBitmap == null) {
                    Toast.makeText(this, R.string.user_error_occurred, Toast.LENGTH_SHORT).show();
                    return;
                }

                /* Add a row for the attached photo */
                LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.layout_images);
                imagesLayout.setVisibility(View.VISIBLE);

                LayoutInflater inflater = getLayoutInflater();
                // Inflated without a parent and then added, so this row is both the map key and
                // the view that deleteAttachment finds two levels above its trash button.
                LinearLayout imageLayout = (LinearLayout) inflater.inflate(R.layout.row_images,
                        null);
                imagesLayout.addView(imageLayout);

                imageLayout.setTag(MEDIA_TYPE_IMAGE);
                // Kept so that a TELESTRATE_ACTIVITY result can replace this row's Uri.
                telestratedLayout = imageLayout;
                // The thumbnail goes to a new file in the app's Pictures folder; the picked or
                // captured original is not modified.
                File scaledImageFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                FileOutputStream scaledOutStream = null;
                boolean scaledImageSaved = false;

                try {
                    scaledOutStream = new FileOutputStream(scaledImageFile);
                    // JPEG at quality 100; the EXIF orientation is written afterwards because
                    // ExifInterface works on the saved file and re-encoding the bitmap carries no
                    // metadata over.
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, scaledOutStream);

                    // Add EXIF orientation to it
                    ExifInterface exif = new ExifInterface(scaledImageFile.getPath());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation + "");
                    exif.saveAttributes();

                    scaledOutStream.flush();
                    scaledOutStream.close();
                    scaledImageSaved = true;
                } catch (FileNotFoundException fnfx) {
                    Log.e(getClass().getName(),
                            "The file for the scaled bitmap can't be found", fnfx);
                } catch (IOException e) {
                    Log.e(getClass().getName(), "Failed to write the scaled bitmap to a file", e);
                } finally {
                    // Closing again here releases the stream on the error paths as well; a failure
                    // on close is ignored.
                    try {
                        scaledOutStream.close();
                    } catch (Exception e) {
                    }
                }

                // On any write failure the half-built row is removed and telestratedLayout
                // cleared, so no row is left without a map entry.
                if (!scaledImageSaved) {
                    imagesLayout.removeView(imageLayout);
                    telestratedLayout = null;
                    Toast.makeText(this, R.string.user_error_occurred, Toast.LENGTH_SHORT).show();
                    return;
                }

                final Uri scaledImageUri = Uri.fromFile(scaledImageFile);

                // To Telestrate pictures
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog cannot be cancelled, so the user must choose: annotate opens
                // TelestratorActivity on the scaled copy, and the other button keeps the copy as
                // it is.
                builder.setMessage(R.string.messages_alert_annotate_image_message).setCancelable(false)
                        .setPositiveButton(R.string.messages_annotate_title, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(EditMessageActivity.this, TelestratorActivity.class);
                                intent.setData(scaledImageUri);
                                startActivityForResult(intent, TELESTRATE_ACTIVITY);
                            }
                        }).setNegativeButton(R.string.messages_alert_not_annotate_button_title,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                builder.show();
                // The scaled copy is registered now, while the dialog is still open, so the
                // attachment is kept even if the user declines; an annotated copy replaces this
                // value later.
                buttonImgUris.put(imageLayout, scaledImageUri);
            }
        }

        /* 2. Result from PICK_VIDEO_ACTIVITY or RECORD_VIDEO_ACTIVITY (from attachVideo ()) */
        if ((PICK_VIDEO_ACTIVITY == requestCode || RECORD_VIDEO_ACTIVITY == requestCode)
                && RESULT_OK == resultCode) {
            Uri videoUri = null;

            // cameraVideoUri takes precedence when set and is used only once; otherwise the Uri
            // comes from the result Intent.
            if (cameraVideoUri == null) {
                videoUri = data.getData();
            } else {
                videoUri = cameraVideoUri;
                cameraVideoUri = null;
            }

            // Content Uris are resolved to file Uris because the size check below and
            // Message.addVideo work on file paths.
            if (videoUri != null && videoUri.getScheme() != null && videoUri.getScheme().equals("content")) {
                videoUri = convertUri(videoUri);
            }

            if (videoUri == null) {
                Toast.makeText(this, R.string.message_attach_video_fail, Toast.LENGTH_SHORT).show();
            }
            if (videoUri != null) {
                // Reject videos over the size limit
                if (new File(videoUri.getPath()).length() > VIDEO_MAX_SIZE) {
                    Toast.makeText(
                            this,
                            String.format(getString(R.string.message_attach_video_fail_size_limit),
                                    (VIDEO_MAX_SIZE / ONE_MB)), Toast.LENGTH_SHORT).show();
                    return;
                }

                LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.layout_images);
                imagesLayout.setVisibility(View.VISIBLE);

                LayoutInflater inflater = getLayoutInflater();
                LinearLayout imageLayout = (LinearLayout) inflater.inflate(R.layout.row_images,
                        null);

                // Video rows reuse the image row layout with a video title; no thumbnail is set on
                // them.
                TextView title = (TextView) imageLayout.findViewById(R.id.txtTitle);
                title.setText(R.string.message_video_2);
                imagesLayout.addView(imageLayout);
                // The tag marks this row as video for sendMessage, which sends its path directly
                // instead of resolving it through getPath.
                imageLayout.setTag(MEDIA_TYPE_VIDEO);
                buttonImgUris.put(imageLayout, videoUri);
            }
        }

        /* 3. Result from TELESTRATE_ACTIVITY (from the annotate dialog) */
        if (TELESTRATE_ACTIVITY == requestCode && RESULT_OK == resultCode && telestratedLayout != null) {
            // The telestrator returns the annotated image Uri in its data, and it overwrites the
            // scaled copy for the remembered row; with no remembered row the result is ignored.
            Uri markedUpImageUri = data.getData();
            buttonImgUris.put(telestratedLayout, markedUpImageUri);
            telestratedLayout = null;
        }

        /* 4. Result from RECORD_AUDIO_ACTIVITY (from attachAudio ()) */
        if (RECORD_AUDIO_ACTIVITY == requestCode && resultCode == RESULT_OK
                && data.hasExtra("path")) {
            // Audio was correctly recorded. Retrieve path and mark the audio button as attached.
            audioPath = data.getExtras().getString("path");

            // Show frame check and new iconed label "Audio attached" of button
            CustomButton audioButton = (CustomButton) findViewById(R.id.attach_audio_button);

            // Gives the button its attached look, with the hover icon, blue text and a visible
            // check mark; attachAudio reverses this.
            audioButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.audio_hover, 0, 0);
            audioButton.setTextColor(getResources().getColor(R.color.blue_hover));
            findViewById(R.id.imgCheckAudio).setVisibility(View.VISIBLE);
        }

        /* 5. Result from PICK_CUSTOMER_ACTIVITY (from pickCustomer()) */
        if (PICK_CUSTOMER_ACTIVITY == requestCode && data != null) {
            // This branch does not check resultCode, so any returned Intent is read; customer is
            // overwritten even when the bundle yields null, but then the field text stays
            // unchanged.
            customer = Account.fromBundle(data.getBundleExtra("account"));

            if (customer != null) {
                customerField.setText(customer.getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_message);

        // Header, back button and title.
        showHeaderImage();
        showBackButton();
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        setTabTitle(txtTitle, "messages");

        // Setup customer field
        customer = (Account) getIntent().getSerializableExtra("customer");
        if (ZensaTroClient.getInstance().isVendor()) {
            customerField = (TextView) findViewById(R.id.customer_field);
            customerField.setVisibility(View.VISIBLE);
            TextView customer_prompt = (TextView) findViewById(R.id.customer_prompt);
            customer_prompt.setVisibility(View.VISIBLE);
            customer_prompt.setText(getString(R.string.message_to) + ":");

            // The preset name is shown only when contact info is present, though customer is kept
            // either way.
            if (customer != null && customer.getContactInfo() != null) {
                customerField.setText(customer.getName());
            }
        }

        subjectField = (TextView) findViewById(R.id.message_subject_field);
        contentField = (TextView) findViewById(R.id.message_content_field);
        // Created before any attach callback can run, since attachLocation, onActivityResult and
        // deleteAttachment all read it.
        buttonImgUris = new HashMap<LinearLayout, Uri>();
        addressField = (TextView) findViewById(R.id.address_field);
        geocoder = new Geocoder(this);

        // Set initial values, if any
        String subject = getIntent().getStringExtra("Subject");
        // With a preset subject the cursor starts in the body; otherwise the subject field loses
        // its compound drawables and takes focus.
        if (subject != null) {
            subjectField.setText(subject);
            contentField.requestFocus();
        } else {
            subjectField.setCompoundDrawables(null, null, null, null);
            subjectField.requestFocus();
        }

        TextView txtSubject = (TextView) findViewById(R.id.txtSubject);
        // The asterisk marks subject and message as required, matching the checks in sendMessage.
        txtSubject.setText(getString(R.string.message_subject) + "*:");

        TextView textMessage = (TextView) findViewById(R.id.txtMessage);
        textMessage.setText(getString(R.string.message_message) + "*:");

        Button btnSend = (Button) findViewById(R.id.send_message_button);
        if (btnSend != null) {
            setCustomRoundGradientBackground(btnSend);
        }
    }

    /**
     * Opens SelectAccountActivity with all accounts shown; the chosen account comes back as an
     * "account" bundle in branch 5 of onActivityResult.
     */
    public void pickCustomer(View view) {
        Intent intent = new Intent(this, SelectAccountActivity.class);
        intent.putExtra(SelectAccountActivity.SHOW_ALL_KEY, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, PICK_CUSTOMER_ACTIVITY);
    }

    /**
     * Callback for the "Send message" button.<br>
     * Collect the message subject, content and attached files and create a message object. Set the message recipient when the app is used
     * by a vendor.<br>
     * <p>
     * If message was properly set, send it to the webservice. Otherwise, display a toast indicating the error.
     * <hr>
     * XML declaration : android:onClick="sendMessage"
     * 
     * @param source
     * The button instance.
     */
    public void sendMessage(View source) {
        // Subject and content must both be non-empty; either check returns before any field is
        // locked.
        String subject = subjectField.getText().toString();

        if (subject.length() < 1) {
            Toast.makeText(this, R.string.messages_no_subject, Toast.LENGTH_SHORT).show();
            return;
        }

        String content = contentField.getText().toString();
        if (content.length() < 1) {
            Toast.makeText(this, R.string.messages_no_provide_message, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The form is locked before the message is built so attachments cannot change while it is
        // sent; setResponse or the missing-recipient path unlocks it.
        disableFields();
        showSpinner(this);

        Message message = new Message(subject, content);

        Set<LinearLayout> keySet = buttonImgUris.keySet();

        for (LinearLayout layout : keySet) {
            Uri imgUri = buttonImgUris.get(layout);

            if (imgUri != null) {
                // Images go through getPath so that content and file Uris both yield a file path;
                // videos were already turned into file Uris in onActivityResult.
                if (layout.getTag() == MEDIA_TYPE_IMAGE) {
                    message.addPhoto(getPath(imgUri));
                }

                if (layout.getTag() == MEDIA_TYPE_VIDEO) {
                    message.addVideo(imgUri.getPath());
                }
            }
        }

        if (audioPath != null) {
            message.setAudio(audioPath);
        }

        // If any, add location to message
        if (location != null) {
            message.setLocation(location);
        }

        // Clients send without a recipient; vendors must have picked one, whose user id is passed
        // along.
        if (ZensaTroClient.getInstance().isClient()) {
            MessagingService.requestSendMessage(this, message, this);
        } else {
            // With no recipient no response will arrive, so the lock and the spinner are undone
            // here.
            if (customer == null) {
                hideSpinner(this);
                enableFields();
                Toast.makeText(this, R.string.messages_alert_missing_recipient_title,
                        Toast.LENGTH_SHORT).show();
            } else {
                MessagingService.requestSendMessage(this, message, customer.getUser().getId(),
                        this);
            }
        }
    }

    /**
     * Locks every input and attach button and sets isSending; enableFields does the exact reverse.
     */
    private void disableFields() {
        subjectField.setEnabled(false);
        contentField.setEnabled(false);
        if (ZensaTroClient.getInstance().isVendor()) {
            customerField.setEnabled(false);
        }
        findViewById(R.id.send_message_button).setEnabled(false);
        findViewById(R.id.attach_audio_button).setEnabled(false);
        findViewById(R.id.attach_location_button).setEnabled(false);
        findViewById(R.id.attach_photo_button).setEnabled(false);
        findViewById(R.id.attach_video_button).setEnabled(false);

        isSending = true;
    }

    private void enableFields() {
        subjectField.setEnabled(true);
        contentField.setEnabled(true);
        if (ZensaTroClient.getInstance().isVendor()) {
            customerField.setEnabled(true);
        }
        findViewById(R.id.send_message_button).setEnabled(true);
        findViewById(R.id.attach_audio_button).setEnabled(true);
        findViewById(R.id.attach_location_button).setEnabled(true);
        findViewById(R.id.attach_photo_button).setEnabled(true);
        findViewById(R.id.attach_video_button).setEnabled(true);

        isSending = false;
    }

    /**
     * Called back by MessagingService with the outcome; the form is unlocked first so it is usable
     * again after a failure. Only a valid response whose result is a Message counts as sent, and
     * only then does the screen close.
     */
    @Override
    public void setResponse(ResponseModel response) {
        hideSpinner(EditMessageActivity.this);
        enableFields();
        Message sentMessage = null;

        if (response.isValid() && response.getResult() instanceof Message) {
            sentMessage = (Message) response.getResult();
        }

        if (sentMessage != null) {
            Log.d(getClass().getName(), "Message sent : " + sentMessage);
            Toast.makeText(this, R.string.messages_send_success, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, R.string.messages_send_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops location updates before closing so no fix or time-out reaches a finished screen.
     */
    @Override
    public void finish() {
        stopListenting();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Also when recreated (rotation) or destroyed without finish(): no updates, no time-out dialog afterwards.
        stopListenting();
        // Clearing isRunning makes the pending timer tick skip the dialog and stop re-posting
        // itself.
        if (locationListener != null) {
            locationListener.isRunning = false;
        }
        super.onDestroy();
    }

    /**
     * Location listener that gives up after a time-out.
     */
    class LocationTimeOutListener implements LocationListener {

        /**
         * The time-out is 30 * 1000 = 30000 ms, and the timer checks it once per second.
         */
        private final long TIME_OUT = 1000 * 30;
        private Handler timeOutHandler;
        /**
         * True from onStart until a fix arrives, the time-out fires or the activity is destroyed;
         * the timer re-posts itself only while it is set.
         */
        private boolean isRunning = false;
        private long timeStarted = 0;

        /**
         * Starts the timer only if it is not already running; timeStarted is the reference point
         * for the time-out.
         */
        public void onStart() {
            if (isRunning == false) {
                // Handle time-out of retrieving current location.
                isRunning = true;
                timeStarted = System.currentTimeMillis();
                timeOutHandler = new Handler();
                timeOutHandler.postDelayed(new timer(), 1000);
            }
        }

        @Override
        public void onLocationChanged(android.location.Location currentLocation) {
            // On a fix the spinner is hidden, the coordinates become the message location, sending
            // is re-enabled and updates are removed; the coordinates are then reverse-geocoded for
            // display.
            AbstractActivity.hideSpinner(EditMessageActivity.this);

            // Location found. Close loading popup and save location as current message location.
            isRunning = false;
            double currentLatitude = currentLocation.getLatitude();
            double currentLongitude = currentLocation.getLongitude();

            location = new Location(currentLatitude, currentLongitude);
            findViewById(R.id.send_message_button).setEnabled(true);

            // One fix is enough; stop listening.
            locationManager.removeUpdates(this);

            Address address = null;
            try {
                // Asks the geocoder for at most one address; an IOException or an empty list
                // leaves address null, which is shown as "(unknown location)".
                List<Address> addresses = geocoder.getFromLocation(currentLatitude, currentLongitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            String fullAddress = "";
            if (address == null) {
                fullAddress = "(unknown location)";
            } else {
                int maxIndex = address.getMaxAddressLineIndex();
                if (maxIndex >= 0) {
                    StringBuffer addressBuffer = new StringBuffer();
                    for (int i = 0; i <= maxIndex; i++) {
                        addressBuffer.append(address.getAddressLine(i) + " ");
                    }
                    fullAddress = addressBuffer.toString();
                }
            }

            // The images area is made visible because the address field is shown inside it.
            findViewById(R.id.layout_images).setVisibility(View.VISIBLE);
            addressField.setText(fullAddress);
            addressField.setVisibility(View.VISIBLE);

            CustomButton locationButton = ((CustomButton) findViewById(R.id.attach_location_button));

            locationButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.place_hover, 0, 0);
            locationButton.setTextColor(getResources().getColor(R.color.blue_hover));
            findViewById(R.id.imgCheckPlace).setVisibility(View.VISIBLE);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Runs once per second on the Handler's thread. Example: started at time T, the tick
         * around T+31s is the first whose elapsed time exceeds 30000 ms; it clears isRunning,
         * shows the failure dialog and posts nothing further.
         */
        class timer implements Runnable {
            @Override
            public void run() {
                if (isRunning
                        && System.currentTimeMillis() - timeStarted > TIME_OUT) {
                    isRunning = false;
                    showNoLocationDialog();
                }
                if (isRunning) {
                    timeOutHandler.postDelayed(this, 1000);
                }
            }
        }
    }

    /**
     * Callback for the trashcan buttons near the attachments. <br>
     * Removes the attachment referenced by the button. Does nothing while the message is being sent.
     * <hr>
     * XML declaration : android:onClick="deleteAttachment"
     * 
     * @param view
     * The trashcan button.
     */
    public void deleteAttachment(View view) {

        // Ignored while sending so the attachment set cannot change during a request.
        if (!isSending) {
            // The trash button sits two levels inside its attachment row, so the grandparent is
            // that row and also its map key.
            LinearLayout layout = (LinearLayout) view.getParent().getParent();
            LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.layout_images);

            imagesLayout.removeView(layout);
            buttonImgUris.remove(layout);

            // The shared area stays visible while any media row or the location remains.
            if (buttonImgUris.isEmpty() && location == null) {
                imagesLayout.setVisibility(View.GONE);
            }
        }
    }
}
