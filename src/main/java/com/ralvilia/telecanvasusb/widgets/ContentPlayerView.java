/*
 * A RelativeLayout that plays a list of content URIs in a loop, showing images with Glide and
 * videos with ExoPlayer. start() sets the index to -1 and calls updateContent, which moves to the
 * next index (wrapping around), guesses the MIME type from the name and hands the item to Glide or
 * ExoPlayer. An image posts the advance runnable imageDelay ms after it loads; a video advances
 * when ExoPlayer reports STATE_ENDED or an error, and a failed image load skips ahead at once.
 * stop() cancels the timer, the image request and the player listener; setContents calls stop, so
 * start must be called again afterwards.
 */
package com.ralvilia.telecanvasusb.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.ralvilia.telecanvasusb.R;

import java.net.URLConnection;
import java.util.List;

public class ContentPlayerView extends RelativeLayout implements Player.Listener {
    /**
     * Thrown by updateContent when a name's MIME type is null or is neither image nor video; it is
     * unchecked, so it leaves start or the Glide or player callback that triggered the advance.
     */
    private class InvalidContentException extends RuntimeException {
        public InvalidContentException(String message) {
            super(message);
        }
    }

    private class NoContentException extends RuntimeException {
        public NoContentException(String message) {
            super(message);
        }
    }

    private static final String TAG = "ContentPlayerView";

    /**
     * Built with no Looper, so it posts to the looper of the thread that creates the view, where
     * the advance runnable then runs.
     */
    private final Handler handler = new Handler();
    private ImageView contentImageView;
    private StyledPlayerView contentVideoView;
    private TextView noContentTextView;

    private ExoPlayer exoPlayer;

    /**
     * Milliseconds each loaded image stays on screen before advancing; the default is 3 seconds.
     */
    private int imageDelay = 3000;
    private boolean running;
    /**
     * Index into contents of the item now shown; start sets it to -1 before the first advance.
     */
    private int current;
    private List<String> contents;

    /**
     * Kept as one instance in a field so removeCallbacks can match and cancel the exact Runnable
     * that was posted.
     */
    private final Runnable runnable = this::updateContent; //Advances to the next content (posted after the image delay)

    public boolean isRunning() {
        return running;
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    public ContentPlayerView(@NonNull Context context) {
        super(context);
        // In the layout editor preview nothing is inflated and no player is built, so the view
        // fields stay null there.
        if(!isInEditMode()) {init();}
    }
    public ContentPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {init();}
    }

    public ContentPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(!isInEditMode()) {init();}
    }

    public ContentPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if(!isInEditMode()) {init();}
    }

    private void init(){
        inflate(getContext(), R.layout.content_player, this);
        contentImageView = findViewById(R.id.contentImage);
        contentVideoView = findViewById(R.id.contentVideo);
        noContentTextView = findViewById(R.id.noContentTextView);
        // All three start hidden; start, the STATE_READY callback and the Glide success callback
        // decide which one shows.
        contentImageView.setVisibility(INVISIBLE);
        contentVideoView.setVisibility(INVISIBLE);
        noContentTextView.setVisibility(INVISIBLE);

        //Init Exo
        exoPlayer = new ExoPlayer.Builder(getContext()).build();
        contentVideoView.setPlayer(exoPlayer);
        // Keeps the last video frame on screen when the player is reset for the next item.
        contentVideoView.setKeepContentOnPlayerReset(true);

    }

    public void start(){ //Start player
        handler.removeCallbacks(runnable); //Remove callback with said signature
        // Removing before adding stops the listener from being registered twice when start is
        // called more than once.
        exoPlayer.removeListener(this);
        exoPlayer.addListener(this); //Set listener again
        // With no items only the no-content text shows and running stays false.
        if(contents == null || contents.size() == 0){
            noContentTextView.setVisibility(VISIBLE);
            return;
        }
        noContentTextView.setVisibility(INVISIBLE);
        current = -1; //So the first update shows index 0
        updateContent(); //Set first content
        setRunning(true);
    }

    public void stop(){ //Stop player
        handler.removeCallbacks(runnable);
        // Cancels a pending image load, whose listener would otherwise post the timer again.
        Glide.with(this).clear(contentImageView);
        exoPlayer.removeListener(this);
        exoPlayer.stop();
        contentImageView.setVisibility(INVISIBLE);
        contentVideoView.setVisibility(INVISIBLE);
        setRunning(false);
    }

    public void setContents(List<String> contents) {
        // Stopping first cancels any pending advance that would read the new list with the old
        // index.
        stop();
        this.contents = contents;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        // The video view is shown only at STATE_READY, so the previous image stays visible until
        // the video can render.
        if(playbackState == Player.STATE_ENDED){ //Exo State
            updateContent();
        }
        else
            if (playbackState == Player.STATE_READY){
                contentVideoView.setVisibility(VISIBLE);
                contentImageView.setVisibility(INVISIBLE);
            }
    }

    @Override
    public void onPlayerError(PlaybackException error) { //If an error occurs, skip to the next content
        Player.Listener.super.onPlayerError(error);
        error.printStackTrace();
        updateContent();
    }

    public int getImageDelay() {
        return imageDelay;
    }

    public void setImageDelay(int imageDelay) { //Change image delay
        this.imageDelay = imageDelay;
    }

    public void setImageScale(ImageView.ScaleType type){
        contentImageView.setScaleType(type);
    }

    /**
     * Takes a StyledPlayerView resize mode constant.
     */
    public void setVideoScale(int resizeMode){
        contentVideoView.setResizeMode(resizeMode);
    }

    private void updateContent() { //Show content
        handler.removeCallbacks(runnable); //Remove callback with said signature

        // With 3 items, current 2 becomes 0; after start, -1 becomes 0.
        current = (current + 1) % contents.size(); //Increase current to navigate through contents (contents.size() is the limit)

        String content = contents.get(current);

        // Guessed from the name's extension only, so "a.png" gives "image/png" and a name with no
        // known extension gives null.
        String contentType = URLConnection.guessContentTypeFromName(content);

        // A null type reaches the message as "null type is not supported".
        if(contentType == null) throw new InvalidContentException(String.format("%s type is not supported", contentType));

        // A substring test, so any image or video subtype matches.
        if(contentType.contains("image")){
            try {
                Glide.with(this).load(Uri.parse(content)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        updateContent();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The timer starts only after the image is ready, so the delay counts from
                        // when the image is shown, not from the request.
                        handler.postDelayed(runnable, imageDelay);
                        contentImageView.setVisibility(VISIBLE);
                        contentVideoView.setVisibility(INVISIBLE);
                        return false;
                    }
                }).into(contentImageView);
            }catch (Exception e){ //Handle error
                updateContent(); //Skip to the next content
            }
        }else if (contentType.contains("video")){
            Log.i(TAG, "updateContent: " + content);
            MediaItem mediaItem = MediaItem.fromUri(content);
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.prepare();
            // The item is set, prepared and started from position 0; onPlaybackStateChanged then
            // shows it at STATE_READY and advances at STATE_ENDED.
            exoPlayer.seekTo(0);
            exoPlayer.play();
        }else {
            // Types that are neither image nor video, such as "text/plain", stop the sequence with
            // this exception.
            throw new InvalidContentException(String.format("%s type is not supported", contentType));
        }
    }
}
