/*
 * Shows a list of stories in a RecyclerView, where each row is either an ad view or a story card
 * with a profile photo, a bold username, a "Posted …" time-ago line and a swipeable ViewPager of
 * the story's items. A row counts as an ad when its story id is empty, and ad rows are never
 * bound. Story cards send taps and long presses to the RecyclerViewClickListener as a row position
 * plus a USER_SELECTION value. Taps on a pager preview also post an EventsPreviewStories on the
 * default EventBus. The current page index is written back into the shared ModelStories, so a
 * recycled or rebound row reopens on the same page.
 */
package com.daldabex.instasaver.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.events.EventsPreviewStories;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.glide.transformations.BlurTransformation;

import me.relex.circleindicator.CircleIndicator;

import org.greenrobot.eventbus.EventBus;

public class AdapterStories extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder; only their
     * being different matters.
     */
    private static final int VIEW_ITEM = 0;
    private static final int VIEW_AD = 2;
    private Context mContext;
    /**
     * List supplied and owned by the caller; positions given to the listener index into it, ad
     * rows included.
     */
    private List<ModelStories> modelStoriesList;
    private RecyclerViewClickListener itemListener;

    public AdapterStories(Context context,
                          List<ModelStories> modelStoriesList,
                          RecyclerViewClickListener itemListener) {

        this.mContext = context;
        this.modelStoriesList = modelStoriesList;
        this.itemListener = itemListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Ad rows get the view built by SFUtils.generateFeedsAds instead of an inflated layout,
        // wrapped in a holder that has no binding.
        if (viewType == VIEW_AD) {
            return new AdsListHolder(SFUtils.generateFeedsAds(mContext));
        } else {
            return new ItemListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stories,
                    parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Ad holders are skipped here, so their views keep whatever SFUtils produced.
        if (holder instanceof ItemListHolder) {
            ModelStories singleModelStories = modelStoriesList.get(position);
            ((ItemListHolder) holder).bind(singleModelStories, position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows nothing rather than failing.
        return (modelStoriesList != null && modelStoriesList.size() > 0) ? modelStoriesList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty story id marks an ad slot in the list, so ads sit at real list positions and
        // shift the indices of the stories after them.
        if (modelStoriesList.get(position).get_story_id().isEmpty()) {
            return VIEW_AD;
        }
        return VIEW_ITEM;
    }

    /**
     * Story card holder; it wires its click targets once at creation and re-binds the pager and
     * texts on each bind.
     */
    private class ItemListHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView rs_iv_profile_photo;
        private ViewPager rs_vp_content;
        private CircleIndicator rs_ci_indicator;
        private TextView rs_tv_username;
        private TextView rs_tv_date;
        private TextView rs_tv_pager_count;
        // Listener of the currently bound story, removed again when the holder is rebound
        private ViewPager.OnPageChangeListener pageChangeListener;

        private ItemListHolder(View itemView) {
            super(itemView);
            rs_iv_profile_photo = itemView.findViewById(R.id.rs_iv_profile_photo);
            rs_vp_content = itemView.findViewById(R.id.rs_vp_content);
            rs_ci_indicator = itemView.findViewById(R.id.rs_ci_indicator);
            rs_tv_username = itemView.findViewById(R.id.rs_tv_username);
            rs_tv_date = itemView.findViewById(R.id.rs_tv_date);
            rs_tv_pager_count = itemView.findViewById(R.id.rs_tv_pager_count);

            // Profile photo and username both lead to US_USER_PROFILE, while the share, re-post
            // and delete icons also take long presses.
            rs_iv_profile_photo.setOnClickListener(this);
            rs_tv_username.setOnClickListener(this);
            itemView.findViewById(R.id.rs_iv_share).setOnClickListener(this);
            itemView.findViewById(R.id.rs_iv_re_post).setOnClickListener(this);
            itemView.findViewById(R.id.rs_iv_delete).setOnClickListener(this);


            itemView.findViewById(R.id.rs_iv_share).setOnLongClickListener(this);
            itemView.findViewById(R.id.rs_iv_re_post).setOnLongClickListener(this);
            itemView.findViewById(R.id.rs_iv_delete).setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition is read at click time, so the reported row matches the current
            // layout even if the list moved since binding.
            switch (view.getId()) {
                case R.id.rs_iv_profile_photo:
                case R.id.rs_tv_username:
                    itemListener.onItemClickListener(view, getLayoutPosition(), USER_SELECTION.US_USER_PROFILE);
                    break;

                case R.id.rs_iv_delete:
                    itemListener.onItemClickListener(view, getLayoutPosition(), USER_SELECTION.US_DELETE);
                    break;

                case R.id.rs_iv_re_post:
                    itemListener.onItemClickListener(view, getLayoutPosition(), USER_SELECTION.US_RE_POST);
                    break;

                case R.id.rs_iv_share:
                    itemListener.onItemClickListener(view, getLayoutPosition(), USER_SELECTION.US_SHARE);
                    break;

                // Maps the fadd_vp_content id to US_IMAGE.
                case R.id.fadd_vp_content:
                    itemListener.onItemClickListener(view, getLayoutPosition(), USER_SELECTION.US_IMAGE);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                case R.id.rs_iv_delete:
                    itemListener.onItemLongClickListener(view, getLayoutPosition(), USER_SELECTION.US_DELETE);
                    break;

                case R.id.rs_iv_re_post:
                    itemListener.onItemLongClickListener(view, getLayoutPosition(), USER_SELECTION.US_RE_POST);
                    break;

                case R.id.rs_iv_share:
                    itemListener.onItemLongClickListener(view, getLayoutPosition(), USER_SELECTION.US_SHARE);
                    break;
            }
            // Returning true consumes every long press, so the matching onClick does not also fire
            // for the same gesture.
            return true;
        }

        /**
         * Sets up the card for one story; the position is handed to the pager adapter and is fixed
         * for that adapter's life.
         */
        private void bind(final ModelStories modelStories, final int position) {
            Glide.with(mContext).load(modelStories.get_user_p_pic())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(rs_iv_profile_photo);

            // The pager height comes from the model as a raw pixel value, with 5dp margins on the
            // sides and bottom replacing any layout params set in XML.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    modelStories.get_viewport_height());
            layoutParams.setMargins(SFUtils.dpToPx(5), 0, SFUtils.dpToPx(5), SFUtils.dpToPx(5));
            rs_vp_content.setLayoutParams(layoutParams);

            final ArrayList<ModelItems> modelItemsArrayList = modelStories.getModelItemsArrayList();

            //========================================================================================
            //ViewPager with item reference
            //========================================================================================
            if (pageChangeListener != null) {
                // A recycled holder still carries the previous story's listener, which would
                // otherwise keep writing page changes into the old ModelStories.
                rs_vp_content.removeOnPageChangeListener(pageChangeListener);
                pageChangeListener = null;
            }
            // The old adapter is cleared before the new one is attached, so the pager drops its
            // cached pages from the earlier story.
            rs_vp_content.setAdapter(null);
            ItemsPagerAdapter itemsPagerAdapter = new ItemsPagerAdapter(mContext, position, modelItemsArrayList, modelStories);
            rs_vp_content.setAdapter(itemsPagerAdapter);
            // The indicator is attached after the adapter is set, so it reads the new item count.
            rs_ci_indicator.setViewPager(rs_vp_content);

            // The dots and the counter only appear for multi-item stories; single items show
            // neither.
            if (modelStories.isMultipleItems()) {
                rs_ci_indicator.setVisibility(View.VISIBLE);
                rs_tv_pager_count.setVisibility(View.VISIBLE);
            } else {
                rs_ci_indicator.setVisibility(View.GONE);
                rs_tv_pager_count.setVisibility(View.GONE);
            }


            rs_tv_username.setText(SFUtils.encodeToHTML(String.format(Locale.getDefault(), "<b>%s</b>", modelStories.get_username())));
            rs_tv_date.setText(String.format(Locale.ENGLISH, "Posted %s", SFUtils.formatTimeAgo(modelStories.get_date())));

            //================================
            //Restore pager position
            //================================
            rs_vp_content.setCurrentItem(modelStories.get_view_pager_position());
            rs_tv_pager_count.setText(String.format(Locale.getDefault(), "%s/%s",
                    modelStories.get_view_pager_position() + 1, modelItemsArrayList.size()));

            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Saving the index in the model is what lets the restore in bind reopen this
                    // page after scrolling away.
                    modelStories.set_view_pager_position(position);
                    rs_tv_pager_count.setText(String.format(Locale.getDefault(), "%s/%s",
                            position + 1, modelItemsArrayList.size()));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };
            rs_vp_content.addOnPageChangeListener(pageChangeListener);
        }
    }

    /**
     * Builds one page per ModelItems of a single story, keeping that story's row position for
     * click reports.
     */
    private class ItemsPagerAdapter extends PagerAdapter {
        Context context;
        ArrayList<ModelItems> modelItemsArrayList;
        /**
         * Row position captured at bind time, not a live value.
         */
        int layoutPosition;
        ModelStories modelStories;

        ItemsPagerAdapter(Context context, int position, ArrayList<ModelItems> modelItemsArrayList, ModelStories modelStories) {
            this.context = context;
            this.modelItemsArrayList = modelItemsArrayList;
            this.modelStories = modelStories;
            this.layoutPosition = position;
        }

        @Override
        public int getCount() {
            return modelItemsArrayList.size();
        }

        @NonNull
        @Override
        public View instantiateItem(@NonNull ViewGroup container, final int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Each page is a fresh inflated view, and that view is also the key object returned to
            // the ViewPager.
            View view = inflater.inflate(R.layout.fragment_add_item, container, false);

            ImageView mPreviewItem = view.findViewById(R.id.faddi_iv_image_preview);
            ImageView faddi_iv_play = view.findViewById(R.id.faddi_iv_play);
            VideoView faddi_em_vv_video = view.findViewById(R.id.faddi_em_vv_video);
            // The video view stays hidden on every page; the pager only shows still previews with
            // a play icon.
            faddi_em_vv_video.setVisibility(View.GONE);
            final ModelItems singleModelItems = modelItemsArrayList.get(position);

            // Items whose file exists load sharp, and the rest load blurred; both first show a
            // thumbnail at 10% size.
            if (singleModelItems.is_file_exist()) {
                Glide.with(context).load(singleModelItems.get_display_src()).thumbnail(0.1f).into(mPreviewItem);
            } else {
                Glide.with(context).load(singleModelItems.get_display_src())
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation()))
                        .thumbnail(0.1f).into(mPreviewItem);
            }

            // INVISIBLE rather than GONE keeps the icon's space in the layout; it shows only for a
            // video whose file exists.
            faddi_iv_play.setVisibility((singleModelItems.is_video() && singleModelItems.is_file_exist())
                    ? View.VISIBLE : View.INVISIBLE);
            mPreviewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the stored row position and this page's index, then the
                    // same tap is posted as a preview event with the whole story and the video
                    // flag.
                    itemListener.onPagerItemClickListner(v, layoutPosition, position);
                    EventsPreviewStories eventsPreviewStories = new EventsPreviewStories();
                    eventsPreviewStories.set_position(position);
                    eventsPreviewStories.setModelStories(modelStories);
                    eventsPreviewStories.set_video(singleModelItems.is_video());
                    EventBus.getDefault().post(eventsPreviewStories);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the view that instantiateItem added, since the view itself is the page key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity check works because instantiateItem returns the page view as its key
            // object.
            return view == object;
        }
    }

    /**
     * Holder for ad rows; it only wraps the prebuilt view and is never bound.
     */
    private class AdsListHolder extends RecyclerView.ViewHolder {
        AdsListHolder(View v) {
            super(v);
        }
    }

    /**
     * Tells the listener which control fired, so one callback serves all buttons.
     */
    public enum USER_SELECTION {
        US_USER_PROFILE, US_IMAGE,
        US_SHARE, US_RE_POST, US_DELETE
    }

    public interface RecyclerViewClickListener {
        /**
         * Receives the row position captured when the row was bound, plus the tapped page's index
         * in that story.
         */
        void onPagerItemClickListner(View view, int position, int item_position);

        /**
         * Position is the holder's layout position at the moment of the tap.
         */
        void onItemClickListener(View view, int position, USER_SELECTION executionId);

        void onItemLongClickListener(View view, int position, USER_SELECTION executionId);
    }

}
