/*
 * Loads the image given as the launching intent's data into a TelestratorView for drawing over it,
 * and saves the drawn result as a JPEG. loadBackgroundImage reads the EXIF orientation of the
 * source image into a field, and saveDrawing writes it into the saved file so the markup is turned
 * the same way as the original. Saving returns the new file's URI to the caller with RESULT_OK;
 * cancel finishes without setting a result.
 */
package com.zensatro.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zensatro.R;
import com.zensatro.ui.views.TelestratorView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity for drawing markup over an image and saving the result.
 *
 */
public class TelestratorActivity extends Activity {

    private TelestratorView telestratorView;
    private Uri imgUri;
    /**
     * Orientation read from the source image's EXIF data; it stays 0 if reading fails or no image
     * was given.
     */
    private int exifOrientation;

    /**
     * @param view pressed.
     */
    public void cancelDrawing(View view){
        // Closes without setting a result, so the caller receives the default canceled result.
        finish();
    }

    /**
     * @param view pressed.
     */
    public void clearDrawing(View view){
        telestratorView.clear();
    }

    protected void loadBackgroundImage(Uri imgUri) {
        Bitmap img = null;

        try {
            img = MediaStore
                .Images
                .Media
                .getBitmap(getContentResolver(), imgUri);

            // The orientation tag is read from the file at the URI's path and defaults to normal
            // when the tag is absent; read failures are only printed.
            ExifInterface ei = new ExifInterface(imgUri.getPath());
            exifOrientation =
                ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                );
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        // When no bitmap could be loaded the user sees an error toast and the activity is asked to
        // close.
        if( img == null ){
            Toast.makeText(this, R.string.user_error_occurred, Toast.LENGTH_SHORT).show();
            finish();
        }
        telestratorView.setBackground(img);
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_telestrator);

        telestratorView = (TelestratorView)findViewById(R.id.telestrator_view);

        Intent intent = getIntent();
        imgUri = intent.getData();
        // Without data in the intent no background is loaded.
        if( imgUri != null ){
            loadBackgroundImage(imgUri);
        }

    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
    }

    /**
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * @param view pressed.
     */
    public void saveDrawing(View view){
        // Nothing is saved when the view returns no drawing cache.
        Bitmap rawBitmap = telestratorView.getDrawingCache();

        if( rawBitmap != null ){
            Bitmap markupBitmap = Bitmap.createBitmap(rawBitmap);

            try{
                File markupDir = getDir("markup", Context.MODE_PRIVATE);
                // Files go in the app's private "markup" directory, named by the current time in
                // milliseconds plus ".jpg".
                File markupFile =
                    new File(
                        markupDir,
                        Long.toString(System.currentTimeMillis())+".jpg"
                    );
                Log.d(
                    getClass().getName(),
                    "Saving markup file to "+markupFile
                );
                markupFile.createNewFile();

                FileOutputStream out = new FileOutputStream(markupFile);
                // Compressed at quality 100, the highest JPEG quality.
                markupBitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    out
                );
                out.close();

                //The bitmaps does not produces an image with the
                //good orientation, so we have to change it using
                //the exif attributes:
                ExifInterface exifInterface =
                    new ExifInterface(markupFile.getPath());
                // The orientation is written only after the stream is closed, because
                // ExifInterface rewrites the attributes of the finished file.
                exifInterface.setAttribute(
                    ExifInterface.TAG_ORIENTATION,
                    ""+exifOrientation
                );
                exifInterface.saveAttributes();

                Intent returnIntent = new Intent();
                returnIntent.setData(Uri.fromFile(markupFile));
                setResult(RESULT_OK, returnIntent);
                finish();
            } catch(Exception e){
                // Any failure while writing prints the trace and shows an error toast, and the
                // activity stays open so the user can try again.
                e.printStackTrace();
                Toast.makeText(this, R.string.user_error_occurred, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
