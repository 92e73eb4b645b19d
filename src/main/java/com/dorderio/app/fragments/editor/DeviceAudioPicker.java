/*
 * Lists the audio files on the device and plays the one the user selects, acting as its own
 * MediaController.MediaPlayerControl. loadMediaItems queries MediaStore into Media items. The
 * adapter then uses PlayingAudioViewHolder for view type 1 and a title-only holder for other
 * non-negative types. Binding the playing holder loads the file into the single shared
 * mediaPlayer, and the prepared listener starts playback and shows the controller. lastPlayedUrl
 * tracks what the player holds so rebinding does not reload it. shouldStopPlayback clears it.
 * onDestroy releases the player, so no playback call is valid after that.
 */
package com.dorderio.app.fragments.editor;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import resources.ResourcesKt;
import common.ScreenId;

import com.dorderio.app.Screen;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.model.Media;
import com.dorderio.app.utilities.test.audioPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.util.PermissionsKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.flyers.R;

import f0.FragmentUtils;

import logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import views.ViewUtilsKt;

public final class DeviceAudioPicker extends DevicePlayableMediaPicker implements MediaController.MediaPlayerControl {
    /**
     * Position the player seeks back to when a track completes.
     */
    public static final int initialPosition = 0;

    @Override
    public ScreenId getScreen() {
        return screen;
    }

    @Override
    public boolean shouldStopPlayback(View view, boolean force) {
        // Playback is stopped only when force is false; for example, force=true returns false and
        // leaves the player running. Failures from stop or reset in the player's current state are
        // logged and ignored.
        boolean shouldStop = !force;

        if (shouldStop) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
            catch (Throwable t) {
                Logger.log(3, t);
            }
            // Cleared so the next bind of a playing holder reloads the file even if it is the same
            // URL.
            lastPlayedUrl = null;
        }

        return shouldStop;
    }

    public final Screen screen = Screen.DEVICE_AUDIO_PICKER;
    public final int noFilesMessage = R.string.you_dont_seem_to_have_any_audio_files_on_your_device;
    public final int galleryAccessMessage = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_audio_files;

    /**
     * Data source currently loaded into mediaPlayer, or null when nothing is loaded; compared in
     * PlayingAudioViewHolder.bind.
     */
    public String lastPlayedUrl;

    public final MediaPlayer mediaPlayer = new MediaPlayer();

    public MediaController mediaController;

    @Override
    public List<Media> loadMediaItems(Activity context) {
        // Stays null when the storage read permission is missing, which is distinct from the empty
        // list returned when the query yields no rows.
        List<Media> items = null;

        List<Media> assets = new ArrayList<>();

        // Load assets
        if (!PermissionsKt.lacksPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DATE_MODIFIED,
            };
            String selection = null;
            String[] selectionArgs = null;
            // Rows come back in ascending _ID order, but each item is inserted at index 0, so the
            // list ends up with the highest id first.
            String sortOrder = MediaStore.Audio.Media._ID;
            Uri actualImageCursor = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(actualImageCursor, projection, selection, selectionArgs, sortOrder);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        int audioId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        // DATE_MODIFIED is read as an int and widened. A value of 0 or less is
                        // replaced by System.currentTimeMillis() below.
                        long dateModified = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
                        String audioUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        // A null or empty DATA path becomes "", and that value fills the media id,
                        // url and file url alike.
                        if (audioUrl == null || !(audioUrl.length() > 0)) audioUrl = "";

                        Media media = new Media(Media.typeAsset);
                        media.setAssetId(String.valueOf(audioId));
                        media.setEpochDate(dateModified > 0 ? dateModified : System.currentTimeMillis());
                        media.setMediaId(audioUrl);
                        media.setUrl(audioUrl);
                        media.setFileUrl(audioUrl);

                        // Duplicate check relies on Media.equals, and it costs a scan of the list
                        // for each row.
                        if (!assets.contains(media)) assets.add(0, media);
                    }
                    catch (Throwable t) {
                        // A row that fails to read is logged and skipped, and the remaining rows
                        // are still loaded.
                        Logger.log(5, t);
                    }
                }

                Logger.debug("audio files fetched: " + assets.size());
                // Closed only after the loop. An exception thrown outside the per-row try would
                // leave the cursor open.
                cursor.close();
            }

            items = assets;
        }

        return items;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);

        audioPicker.audioList.gallery.INSTANCE.set(getRecyclerView());
        // 96dp of extra bottom padding on the list, converted to pixels for the current density.
        ViewUtilsKt.setPaddingBottom(getRecyclerView(), ResourcesKt.dpToPx(96));

        // MediaController treats a timeout of 0 as "stay visible until hide()". Forcing it here
        // means every show call keeps the controller up; PlayingAudioViewHolder.resetProgress
        // hides it.
        mediaController = new MediaController(getLifecycleActivity()) {
            /**
             * Keeps the controller visible until it is hidden explicitly.
             */
            @Override
            public void show(int timeout) {
                super.show(0);
            }
        };
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinds to the start and re-attaches this control so the controller refreshes
                // its play state and progress.
                mp.seekTo(initialPosition);
                if (mediaController != null) mediaController.setMediaPlayer(DeviceAudioPicker.this);
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // prepareAsync completes later. If the fragment has detached by then, the player
                // is stopped and reset instead of started, and errors from that are logged.
                if (FragmentUtils.isAttached(DeviceAudioPicker.this)) {
                    mediaPlayer.start();
                    if (mediaController != null) mediaController.setEnabled(true);
                    if (mediaController != null) mediaController.show();
                } else {
                    try {
                        DeviceAudioPicker.this.mediaPlayer.stop();
                        DeviceAudioPicker.this.mediaPlayer.reset();
                    }
                    catch (Throwable t) {
                        Logger.log(3, t);
                    }
                }
            }
        });

        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(getRecyclerView());
    }

    @Override
    public RecyclerViewHolder<Media> onCreateViewHolder(View root, int viewType) {
        // Types -1 and -2 are handled by the superclass; 1 is the item currently playing; every
        // other type gets the title-only holder. getItemLayout must keep the same mapping.
        switch (viewType) {
            case -2:
            case -1:
                return super.onCreateViewHolder(root, viewType);
            case 1:
                return new PlayingAudioViewHolder(root);
            default:
                return new AudioTitleViewHolder(root);
        }
    }

    @Override
    public int getItemLayout(int viewType) {
        switch (viewType) {
            case -2:
            case -1:
                return super.getItemLayout(viewType);
            case 1:
                return R.layout.item_audio_playing;
            default:
                return R.layout.item_audio;
        }
    }

    @Override
    public int getEmptyMessageResId() {
        return noFilesMessage;
    }

    @Override
    public int getNoPermissionMessageResId() {
        return galleryAccessMessage;
    }

    @Override
    public void onItemClick(Media item, View view, int position) {
        // In the editor audio flow, the pager is first moved to the audio-parts page, then the
        // shared click handling runs.
        if (flow == MediaPickingFlow.EDITOR_AUDIO) {
            Pager pager = getPager();

            if (pager != null)
                pager.showPage(Screen.AUDIO_PARTS);
        }

        super.onItemClick(item, view, position);
    }

    public final class AudioTitleViewHolder extends PlayableMediaViewHolder {
        public final TextView titleView;

        public AudioTitleViewHolder(View root) {
            super(root);
            titleView = root.findViewById(R.id.tvTitle);
        }

        @Override
        public void bind(int position, Media media) {
            String fileUrl = media.getFileUrl();
            // Shows only the file name: "/music/song.mp3" becomes "song.mp3", and a path with no
            // separator is shown whole.
            titleView.setText(fileUrl != null ? kotlin.text.StringsKt.substringAfterLast(fileUrl, File.separatorChar, fileUrl) : null);
        }
    }

    public final class PlayingAudioViewHolder extends ProgressViewHolder {
        public final TextView titleView;

        public PlayingAudioViewHolder(View root) {
            super(root);
            titleView = root.findViewById(R.id.tvTitle);
        }

        @Override
        public void resetProgress() {
            // Hiding the controller is needed because the overridden show keeps it on screen
            // indefinitely.
            if (mediaController != null) mediaController.hide();
        }

        @Override
        public void bind(int position, Media media) {
            String fileUrl = media.getFileUrl();
            titleView.setText(fileUrl != null ? kotlin.text.StringsKt.substringAfterLast(fileUrl, File.separatorChar, fileUrl) : null);

            // Loading happens only when this item differs from what the player holds, so rebinding
            // the same playing item does not restart it.
            if (!Objects.equals(media.getFileUrl(), lastPlayedUrl)) {
                Throwable error = null;

                try {
                    // The player must be reset to its idle state before setDataSource can take a
                    // new source; on the first load lastPlayedUrl is null and no reset is needed.
                    if (lastPlayedUrl != null) mediaPlayer.reset();

                    mediaPlayer.setDataSource(media.getFileUrl());
                    mediaPlayer.prepareAsync();

                    // Set only after setDataSource and prepareAsync succeed. After a failure
                    // lastPlayedUrl keeps its old value, so a later bind tries again.
                    lastPlayedUrl = media.getFileUrl();
                }
                catch (Throwable t) {
                    error = t;
                    Logger.log(6, t);
                }

                if (error != null) {
                    // Any failure in the load sequence shows a generic toast after being logged.
                    ToasterKt.toast(DeviceAudioPicker.this, R.string.we_could_not_process_your_request_at_this_time);
                }
            }
        }
    }


    /**
     * The control methods below forward straight to mediaPlayer, which is how the MediaController
     * drives playback.
     */
    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reports no buffering progress and a session id of 0; the files played here are local.
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }


    public HashMap viewCache;

    /**
     * Returns null without caching when the fragment has no view yet. A null lookup is stored but
     * retried on the next call.
     */
    @Override
    public View findCachedFragmentView(int i) {
        if (viewCache == null) viewCache = new HashMap();

        View view = (View) viewCache.get(i);

        if (view == null) {
            View root = getView();

            if (root == null) return null;

            view = root.findViewById(i);
            viewCache.put(i, view);
        }

        return view;
    }

    @Override
    public void clearViewCache() {
        if (viewCache != null) viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared after the view is destroyed so that views from the old hierarchy
        // are not returned once a new view is created.
        clearViewCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released here, not in onDestroyView, so playback state survives view recreation.
        // Afterwards the player cannot be used again.
        mediaPlayer.release();
    }
}
