/*
 * Shows the about screen: it builds the shared menu layout, header image and title, then fills the
 * about text and, when the ZensaTroClient singleton reports a video, a clickable thumbnail that
 * opens that video. All text and video data come from that singleton, and a refresh calls
 * setValues again so the same views are repainted with current values.
 */
package com.zensatro.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.controller.BitmapConsumer;
import com.zensatro.controller.services.ImagesService;
import com.zensatro.model.ZensaTroClient;

import java.util.List;

public class AboutUsActivity extends AbstractMenuActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view has to be set first, because showHeaderImage and setTitle look up views
        // by id in this layout.
        setContentView(R.layout.activity_about_us);
        initMenu();
        showHeaderImage();
        setTitle(R.string.dictionary_icon_about);
        setValues();
    }

    private void setValues() {
        TextView aboutTV = (TextView) findViewById(R.id.textAbout);

        aboutTV.setText(ZensaTroClient.getInstance().getAboutString());

        showVideo();
    }

    private void showVideo() {
        if (ZensaTroClient.getInstance().hasVideo()) {
            // The view and the two video strings are final because the anonymous callback and
            // click listener below capture them.
            final ImageView videoView = (ImageView) findViewById(R.id.video_image);
            videoView.setVisibility(View.VISIBLE);

            String thumbnailURL = ZensaTroClient.getInstance().getVideoThumbnailURL();

            final String videoID = ZensaTroClient.getInstance().getVideoId();
            final String videoURL = ZensaTroClient.getInstance().getVideoURL();

            // The thumbnail arrives through a callback; a null bitmap leaves whatever image the
            // view already shows.
            ImagesService.requestBitmap(new BitmapConsumer() {
                @Override
                public void setBitmap(Bitmap bitmap) {
                    if (bitmap != null) {
                        videoView.setImageBitmap(bitmap);
                    }
                }
            }, thumbnailURL, false, this);

            videoView.setClickable(true);
            videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A "vnd.youtube:" URI built from the id is aimed at an installed YouTube app
                    // rather than the browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoID));

                    // Fall back to the web URL when no YouTube app can handle the intent
                    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if(list.size() == 0) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoURL));
                    }

                    startActivity(intent);
                }
            });
            findViewById(R.id.youtube_play).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the thumbnail and play icon but keeps their space in the layout, so
            // surrounding views don't shift.
            findViewById(R.id.video_image).setVisibility(View.INVISIBLE);
            findViewById(R.id.youtube_play).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void doAfterRefresh(Object data) {
        // Re-runs setValues after a refresh, which reloads the text, asks for the thumbnail again
        // and re-attaches the click listener.
        setValues();
    }

    @Override
    public Object[] getRefreshParams() {
        // No extra parameters are supplied for the refresh.
        return null;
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
}
