/*
 * Shows one saved media item: Glide loads its display image as a preview, and a play icon is shown
 * over it when the item is a video. Tapping the preview sets up the VideoView on the first tap,
 * then toggles between pause and start. handleVideoMedia switches between the preview state and
 * the player state, and it is where the player gets reset. Leaving the fragment, or an event
 * asking playing videos to pause, goes through onPause, which returns the view to the preview
 * state.
 */
package com.daldabex.instasaver.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.events.EventsFromFragments;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.models.ModelItems;

import org.greenrobot.eventbus.Subscribe;

public class FragmentADDItem extends FragmentBase {

    ImageView faddi_iv_image_preview, faddi_iv_play;
    VideoView faddi_em_vv_video;

    /**
     * Replaced in onCreateView by the item read from the arguments; that read can give null, which
     * onPause checks for.
     */
    ModelItems modelItems = new ModelItems();

    /**
     * The item travels as a Serializable in the arguments bundle, which the fragment reads back in
     * onCreateView.
     */
    public static FragmentADDItem newInstance(ModelItems modelItems) {

        Bundle b = new Bundle();
        b.putSerializable("modelItems", modelItems);

        FragmentADDItem myFragment = new FragmentADDItem();
        myFragment.setArguments(b);

        return myFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {

        modelItems = (ModelItems) getArguments().getSerializable("modelItems");
        return layoutInflater.inflate(R.layout.fragment_add_item, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        faddi_iv_image_preview = view.findViewById(R.id.faddi_iv_image_preview);
        faddi_iv_play = view.findViewById(R.id.faddi_iv_play);
        faddi_em_vv_video = view.findViewById(R.id.faddi_em_vv_video);

        // thumbnail(0.1f) first shows a copy at a tenth of the full size while the full image
        // loads.
        Glide.with(this).load(modelItems.get_display_src()).thumbnail(0.1f).into(faddi_iv_image_preview);

        faddi_iv_play.setVisibility(modelItems.is_video() ? View.VISIBLE : View.INVISIBLE);

        faddi_iv_image_preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (modelItems.is_video()) {

                    // A null URI means the player has no video yet, so this tap prepares one;
                    // later taps only pause or resume.
                    if (faddi_em_vv_video.getVideoUri() == null) {

                        handleVideoMedia(true);
                    } else if (faddi_em_vv_video.isPlaying()) {

                        faddi_em_vv_video.pause();
                    } else
                        faddi_em_vv_video.start();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        if (modelItems != null && modelItems.is_video())
            handleVideoMedia(false);
    }

    private void handleVideoMedia(boolean play) {

        if (play) {

            faddi_em_vv_video.setVisibility(View.VISIBLE);
            faddi_iv_play.setVisibility(View.GONE);
            faddi_em_vv_video.setVideoPath(modelItems.get_video_url());
            // setVideoPath prepares the media; playback starts only from this callback, once the
            // player is ready.
            faddi_em_vv_video.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared() {

                    SFUtils.log(String.valueOf(faddi_em_vv_video.getDuration()));
                    faddi_em_vv_video.start();
                }
            });

            faddi_em_vv_video.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion() {

                    // Read on each completion, so a change to the auto-repeat setting applies the
                    // next time the video ends.
                    boolean isVideoAutoRepeat = settingsManager.getBooleanField("_video_auto_repeat");
                    if (isVideoAutoRepeat) {

                        faddi_em_vv_video.restart();
                    } else {

                        faddi_em_vv_video.stopPlayback();
                        handleVideoMedia(false);
                    }
                }
            });
        } else {

            // reset unloads the media, and the player is hidden with the play icon shown again, so
            // the preview is what remains visible.
            faddi_em_vv_video.reset();
            faddi_em_vv_video.setVisibility(View.GONE);
            faddi_iv_play.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEventMainThread(EventsFromFragments eventsFromFragments) {

        if (eventsFromFragments.isPauseIfAnyVideoPlaying()) {
            // Reuses the onPause teardown, so a video on this page stops when another screen asks
            // for it.
            onPause();
        }
    }
}
