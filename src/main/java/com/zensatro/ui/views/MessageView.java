/*
 * Shows one message as a compound view: subject, an optional sender, date and time, body, and an
 * attachments strip holding a single photo, added photo and video thumbnails, a location image and
 * an audio play button. setupLayout inflates the layout into the view itself and caches its
 * children, and setMessage then rebinds everything, first removing the thumbnails added for the
 * previous message. Images arrive through ImagesService callbacks. The single-photo and location
 * callbacks compare the message they were made for with the current one, so a late answer for an
 * earlier message is dropped.
 */
package com.zensatro.ui.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensatro.R;
import com.zensatro.controller.BitmapConsumer;
import com.zensatro.controller.services.ImagesService;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.model.Message;
import com.zensatro.model.Video;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageView extends RelativeLayout
{
    TextView subject;

    TextView sender;

    TextView date;

    TextView body;

    LinearLayout attachmentsView;

    ImageView photoView;

    ImageView locationView;

    ImageButton playButton;

    View imageOverlay;

    ImageView imageZoom;

    /**
     * The bitmap of the message's single photo, kept so displayImage can enlarge it and recycled
     * when a newer one replaces it.
     */
    Bitmap image;

    Message message;

    private Context context;

    /**
     * Thumbnail views this class added to attachmentsView, tracked so setMessage removes exactly
     * these and leaves the layout's own children in place.
     */
    ArrayList<ImageView> attachments = new ArrayList<ImageView>();

    MessageView(Context context)
    {
        super(context);
        setupLayout(context);
    }

    public MessageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupLayout(context);
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupLayout(context);
    }

    public void displayImage()
    {
        // Shows the last bitmap delivered for the single photo; if none has arrived yet, image is
        // null and the zoom view is shown empty.
        imageZoom.setImageBitmap(image);
        imageOverlay.setVisibility(VISIBLE);
    }

    public void hideImage()
    {
        imageOverlay.setVisibility(GONE);
    }

    public void setMessage(Message message)
    {
        this.message = message;
        // A zoom left open for the previous message is closed before rebinding.
        imageOverlay.setVisibility(GONE);
        subject.setText(message.getSubject());

        // Hide sender if not used
        String senderText = message.getSender();
        // Only null hides the sender; an empty string keeps the view visible with no text.
        if (senderText == null)
        {
            sender.setVisibility(View.GONE);
        }
        else
        {
            sender.setText(message.getSender());
            sender.setVisibility(View.VISIBLE);
        }

        date.setText(message.getDate() + " " + message.getTime());
        body.setText(message.getBody());

        // Iterator.remove empties the tracking list while each view leaves the layout, so
        // thumbnails do not pile up from one message to the next.
        for (Iterator<ImageView> iterator = attachments.iterator(); iterator.hasNext(); )
        {
            ImageView image = iterator.next();
            attachmentsView.removeView(image);
            iterator.remove();
        }

        // The strip is hidden when the message has none of these five attachment kinds; otherwise
        // each kind below makes its own view visible or gone.
        if (message.hasPhoto() || message.hasPhotos() || message.hasLocation() || message.hasAudio() || message.hasVideos())
        {
            attachmentsView.setVisibility(VISIBLE);

            if (message.hasPhoto())
            {
                // The placeholder shape stays in place until the download answers.
                photoView.setImageResource(R.drawable.round_rect);
                photoView.setVisibility(VISIBLE);

                String url = message.getPhoto();

                BitmapConsumer bc = new BitmapConsumer()
                {
                    final MessageView messageView = MessageView.this;

                    @Override
                    public void setBitmap(Bitmap imageRequest)
                    {
                        // the photo of a message shown before this one
                        if (messageView.message != message)
                        {
                            return;
                        }

                        // The bitmap held for an earlier photo is recycled before the new one is
                        // stored.
                        if (messageView.image != null)
                        {
                            messageView.image.recycle();
                        }

                        messageView.image = imageRequest;
                        photoView.setImageBitmap(imageRequest);
                    }
                };

                ImagesService.requestImage(bc, url);
            }
            else
            {
                photoView.setVisibility(GONE);
            }

            if (message.hasPhotos())
            {
                String[] photos = message.getPhotos();
                // Each thumbnail is a 200 by 200 pixel tile, cropped to fill the square.
                final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 200);
                for (String url : photos)
                {
                    ImageView photoAttachment = new ImageView(getContext());
                    photoAttachment.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    photoAttachment.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The tapped tile's current drawable is reused, so the overlay shows
                            // whatever that tile holds at that moment.
                            ImageView imageView = (ImageView) view;
                            Drawable drawable = imageView.getDrawable();
                            imageZoom.setImageDrawable(drawable);
                            imageOverlay.setVisibility(VISIBLE);
                        }
                    });

                    // Inserting at index 0 puts each new tile before all earlier ones, so for
                    // photos a, b, c the strip shows c, b, a, followed by any views it already
                    // held.
                    attachmentsView.addView(photoAttachment, 0, imageParams);

                    attachments.add(photoAttachment);
                    BitmapConsumer bc = new PhotoPopper(photoAttachment);
                    ImagesService.requestImage(bc, url);
                }


            }

            // Videos are added after photos, also at index 0, so video tiles end up to the left of
            // photo tiles.
            if (message.hasVideos())
            {
                Video[] videos = message.getVideos();
                final LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 200);
                for (Video v : videos)
                {
                    ImageView videoAttachment = new ImageView(getContext());
                    videoAttachment.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The URL is captured once per loop pass, so each tile opens its own video.
                    final String videoURL = v.getVideoCompleteUrl();
                    videoAttachment.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri video = Uri.parse(videoURL);
                            intent.setDataAndType(video, "video/*");
                            context.startActivity(intent);
                        }
                    });

                    attachmentsView.addView(videoAttachment, 0, imageParams);

                    attachments.add(videoAttachment);
                    BitmapConsumer bc = new PhotoPopper(videoAttachment);

                    // The tile shows the video's thumbnail image, not a frame taken from the
                    // video.
                    String url = v.getThumbCompleteUrl();
                    ImagesService.requestImage(bc, url);
                }


            }

            if (message.hasLocation())
            {
                locationView.setImageResource(R.drawable.round_rect);
                locationView.setVisibility(VISIBLE);
                String url = message.getLocation().getDrawableURL();
                BitmapConsumer bc = new BitmapConsumer()
                {
                    final MessageView messageView = MessageView.this;

                    @Override
                    public void setBitmap(Bitmap imageRequest)
                    {
                        // Like the photo callback, this drops the result if another message was
                        // set in the meantime; the location bitmap is neither kept in a field nor
                        // recycled.
                        if (messageView.message != message)
                        {
                            return;
                        }
                        messageView.locationView.setImageBitmap(imageRequest);
                    }
                };

                ImagesService.requestImage(bc, url);

            }
            else
            {
                locationView.setVisibility(GONE);
            }

            if (message.hasAudio())
            {
                // Only visibility is set here; startPlaying and stopPlaying switch the icon
                // between stop and play.
                playButton.setVisibility(VISIBLE);
            }
            else
            {
                playButton.setVisibility(GONE);
            }

        }
        else
        {
            attachmentsView.setVisibility(GONE);
        }
    }

    public void setPlayingEnabled(boolean enabled)
    {
        playButton.setEnabled(enabled);
    }

    private void setupLayout(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this view as the root, the layout's children are attached to it, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.message_view, this);
        this.context = context;
        subject = (TextView) findViewById(R.id.txtSubject);
        sender = (TextView) findViewById(R.id.sender);
        date = (TextView) findViewById(R.id.txtDate);
        body = (TextView) findViewById(R.id.messageBody);
        attachmentsView = (LinearLayout) findViewById(R.id.attachments);
        photoView = (ImageView) findViewById(R.id.photo);
        locationView = (ImageView) findViewById(R.id.location);
        playButton = (ImageButton) findViewById(R.id.audio);
        imageOverlay = findViewById(R.id.image_overlay);
        imageZoom = (ImageView) findViewById(R.id.image_zoom);
        // The appointment button is hidden when the shared client has no appointments; this is
        // checked once, at construction.
        if (!ZensaTroClient.getInstance().hasAppointments()) findViewById(R.id.appointment_button).setVisibility(GONE);
    }

    public void startPlaying()
    {
        playButton.setImageResource(R.drawable.stop_button_icon);
    }

    public void stopPlaying()
    {
        playButton.setImageResource(R.drawable.play_button_icon);
    }

    /**
     * Puts whatever bitmap arrives into the one tile it was built for; that tile is removed from
     * the strip on the next setMessage.
     */
    private class PhotoPopper implements BitmapConsumer
    {
        ImageView target;

        PhotoPopper(ImageView target)
        {
            this.target = target;
        }

        @Override
        public void setBitmap(Bitmap imageRequest)
        {
            target.setImageBitmap(imageRequest);
        }
    }

}
