/*
 * Shows one post resolved from a pasted or copied post URL and lets the user download, share or
 * re-post its media. On each resume the clipboard text goes to loadMedia, which checks the URL
 * shape and compares it with currentUrl before calling startResolution. The async callback parses
 * the JSON into instaMedia, inflateData builds modelItemsArrayList and the pager, and
 * toggleContentUI switches the views for the content_loading_status value. The download, share and
 * re-post buttons share one path: collect items whose local file is missing, enqueue them through
 * downloadMediaNew, then restart DownloadService with the item list, the reference ids and a share
 * or re-post flag.
 */
package com.daldabex.instasaver.fragments;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.events.EventsFromFragments;
import com.daldabex.instasaver.helpers.DownloadHelper;
import com.daldabex.instasaver.helpers.SFAdsGenerator;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models_gson.InstaMedia;
import com.daldabex.instasaver.models_gson.InstaNodes;
import com.daldabex.instasaver.services.DownloadService;
import com.tooltip.Tooltip;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import me.relex.circleindicator.CircleIndicator;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Serves as both click and long-click listener for the action buttons; long clicks only show a
 * label tooltip, while short clicks run the action.
 */
public class FragmentADDashboard extends FragmentBase implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Obtained in onViewCreated; used to enqueue requests in downloadMediaNew and to query status
     * in isDownloadSuccess.
     */
    DownloadManager downloadManager;
    LinearLayout fadd_ll_input_layout, fadd_ll_top_layout, fadd_ll_content, fadd_ll_no_data;
    NestedScrollView fadd_sv_scroll;
    ImageView fadd_iv_profile_photo, fadd_iv_load_media, fadd_iv_download;
    TextView fadd_tv_username, fadd_tv_comments, fadd_tv_likes_plays, fadd_tv_date;
    ViewPager fadd_vp_content;
    CircleIndicator fadd_ci_indicator;
    EditText fadd_et_media_url;
    MaterialProgressBar fadd_pb_download_progress, fadd_pw_progress;
    /**
     * Items chosen for the current request; rebuilt on every download, share or re-post tap and
     * passed whole to DownloadService.
     */
    ArrayList<ModelItems> currentDownloadingModelItemsArrayList = new ArrayList<>();
    /**
     * DownloadManager reference ids stored as strings, one per queued item in the same order as
     * currentDownloadingModelItemsArrayList; also persisted under the key
     * downloadingReferenceIdList.
     */
    ArrayList<String> downloadingReferenceIdList = new ArrayList<>();
    /**
     * Holds only the most recent tooltip, so onPause can dismiss just that one.
     */
    Tooltip tooltip;

    /**
     * Replaced by the parsed response on success and set to null while a new resolution runs,
     * which is why inflateData checks it before use.
     */
    private InstaMedia instaMedia = new InstaMedia();
    /**
     * Backing list for the pager; ItemsAdapter reads this field directly, so inflateData assigns a
     * new list before it attaches a new adapter.
     */
    ArrayList<ModelItems> modelItemsArrayList = new ArrayList<>();
    /**
     * Pager height computed by inflateData from the media aspect ratio and screenWidth.
     */
    float newImageHeight = 0f;
    /**
     * URL last sent for resolution, with the empty string meaning none; CLEAR and FAILURE reset it
     * so the same link can be loaded again.
     */
    String currentUrl = "";

    /**
     * Passes an empty arguments Bundle; the fragment takes all its input from the clipboard or the
     * text field.
     */
    public static FragmentADDashboard newInstance() {
        Bundle args = new Bundle();
        FragmentADDashboard fragment = new FragmentADDashboard();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ad_dashboard, container, false);
    }

    /**
     * Binds every view and listener; this runs before onResume, which calls loadMedia and so
     * relies on these fields being set.
     */
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        SFAdsGenerator.generateAd(getActivity(), v.findViewById(R.id.banner_ad_linearlayout));
        fadd_pb_download_progress = v.findViewById(R.id.fadd_pb_download_progress);
        fadd_ll_input_layout = v.findViewById(R.id.fadd_ll_input_layout);
        fadd_ll_top_layout = v.findViewById(R.id.fadd_ll_top_layout);
        fadd_ll_content = v.findViewById(R.id.fadd_ll_content);
        fadd_ll_no_data = v.findViewById(R.id.fadd_ll_no_data);
        fadd_sv_scroll = v.findViewById(R.id.fadd_sv_scroll);
        fadd_iv_profile_photo = v.findViewById(R.id.fadd_iv_profile_photo);
        fadd_iv_profile_photo.setOnClickListener(this);
        fadd_tv_username = v.findViewById(R.id.fadd_tv_username);
        fadd_tv_username.setOnClickListener(this);
        fadd_tv_date = v.findViewById(R.id.fadd_tv_date);
        fadd_vp_content = v.findViewById(R.id.fadd_vp_content);
        fadd_ci_indicator = v.findViewById(R.id.fadd_ci_indicator);
        fadd_tv_likes_plays = v.findViewById(R.id.fadd_tv_likes_plays);
        fadd_tv_comments = v.findViewById(R.id.fadd_tv_comments);
        fadd_et_media_url = v.findViewById(R.id.fadd_et_media_url);
        setEditTextFocusListener(fadd_et_media_url);
        fadd_pw_progress = v.findViewById(R.id.fadd_pw_progress);
        fadd_iv_load_media = v.findViewById(R.id.fadd_iv_load_media);
        fadd_iv_load_media.setOnClickListener(this);
        fadd_iv_download = v.findViewById(R.id.fadd_iv_download);
        fadd_iv_download.setOnClickListener(this);
        // These four buttons are not kept in fields; they only need the shared click and
        // long-click handlers.
        v.findViewById(R.id.fadd_iv_share).setOnClickListener(this);
        v.findViewById(R.id.fadd_iv_re_post).setOnClickListener(this);
        v.findViewById(R.id.fadd_iv_launch_insta).setOnClickListener(this);
        v.findViewById(R.id.fadd_iv_clear).setOnClickListener(this);
        v.findViewById(R.id.fadd_iv_share).setOnLongClickListener(this);
        v.findViewById(R.id.fadd_iv_re_post).setOnLongClickListener(this);
        v.findViewById(R.id.fadd_iv_launch_insta).setOnLongClickListener(this);
        v.findViewById(R.id.fadd_iv_clear).setOnLongClickListener(this);
    }

    @Override
    public void onPause() {
        // The tooltip is anchored to this fragment's views, so it is dismissed before the fragment
        // leaves the screen.
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the clipboard each time the fragment returns; loadMedia ignores null and a URL
        // equal to currentUrl, so coming back with the same link copied does not reload it, while
        // empty clip text clears the screen.
        loadMedia(pasteClipboard(), true);
    }

    /**
     * Returns null when there is no clip or the first item is not plain text, which loadMedia
     * treats as nothing to do on the clipboard path.
     */
    private String pasteClipboard() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        String pasteData = null;

        // Only plain text held in the first clip item is taken
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData cd = clipboard.getPrimaryClip();
            if (cd != null && cd.getItemCount() > 0 && cd.getItemAt(0).getText() != null && cd.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                pasteData = cd.getItemAt(0).getText().toString();
            }
        }
        return pasteData;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fadd_iv_profile_photo:
            case R.id.fadd_tv_username:
                // Uses the displayed, trimmed username text as the argument to openUserDetails.
                openUserDetails(fadd_tv_username.getText().toString().trim());
                break;
            case R.id.fadd_iv_load_media:
                loadMedia(fadd_et_media_url.getText().toString().trim(), false);
                break;
            case R.id.fadd_iv_download:
                // A pending download blocks a new batch; the tooltip is shown instead of any
                // action.
                if (DownloadHelper.isPendingDownload(context)) {
                    tooltip = SFUtils.showToolTip(context, v, Gravity.TOP, "Downloading in progress...");
                } else if (isInWritableCondition() && modelItemsArrayList != null && modelItemsArrayList.size() > 0) {
                    currentDownloadingModelItemsArrayList.clear();
                    downloadingReferenceIdList.clear();
                    // The persisted id list is emptied before downloadMediaNew writes the new ids.
                    sfTinyDB.putListString("downloadingReferenceIdList", new ArrayList<String>());
                    for (ModelItems items : modelItemsArrayList) {
                        // Each item is looked up by media id and queued only when its recorded
                        // local file is not on disk, so a file removed from storage is downloaded
                        // again.
                        ModelItems itemsWithLocalUri = databaseInstaStories.isMediaAlreadyDownloaded(items.get_media_id());
                        File fileDownloaded = new File(itemsWithLocalUri.get_local_uri());
                        if (!fileDownloaded.exists()) {
                            currentDownloadingModelItemsArrayList.add(items);
                        }
                    }
                    // Every item already has a file, so nothing is enqueued and no service is
                    // started.
                    if (currentDownloadingModelItemsArrayList.isEmpty()) {
                        tooltip = SFUtils.showToolTip(context, v, Gravity.TOP, "Media already downloaded...");
                    } else {
                        // Enqueueing first fills downloadingReferenceIdList, which the intent
                        // below must carry.
                        downloadMediaNew();
                        // Any running instance is stopped before the start, so the service begins
                        // with the new lists.
                        if (SFUtils.isMyServiceRunning(context, DownloadService.class)) {
                            context.stopService(new Intent(context, DownloadService.class));
                        }
                        // Both flags false mark a plain download; the share and re-post branches
                        // each set one of them to true.
                        context.startService(new Intent(context, DownloadService.class)
                                .putExtra(DownloadService.CURRENT_DOWNLOAD_LIST, currentDownloadingModelItemsArrayList)
                                .putExtra(DownloadService.DOWNLOAD_REFERENCE_ID_LIST, downloadingReferenceIdList)
                                .putExtra(DownloadService.INSTA_MEDIA_DATA, instaMedia)
                                .putExtra(DownloadService.SHARE_MEDIA, false)
                                .putExtra(DownloadService.RE_POST_MEDIA, false));
                    }
                } else {
                    EventBus.getDefault().post(new EventsFromFragments().setInvokeStoragePermissionChecker(true, false));
                }
                break;
            case R.id.fadd_iv_share:
                // Acts on the page shown in the pager; its index matches modelItemsArrayList
                // because the adapter is built from that list.
                if (isInWritableCondition() && modelItemsArrayList != null && modelItemsArrayList.size() > 0) {
                    ModelItems item = modelItemsArrayList.get(fadd_vp_content.getCurrentItem());
                    ModelItems itemsWithLocalUri = databaseInstaStories.isMediaAlreadyDownloaded(item.get_media_id());
                    File fileDownloaded = new File(itemsWithLocalUri.get_local_uri());
                    // An existing local file is shared at once, using the stored record that
                    // carries the local uri.
                    if (fileDownloaded.exists()) {
                        shareMedia(itemsWithLocalUri);
                    } else {
                        if (DownloadHelper.isPendingDownload(context)) {
                            tooltip = SFUtils.showToolTip(context, v, Gravity.TOP, "Downloading in progress...");
                        } else {
                            // Same reset, enqueue and restart order as a plain download, but for
                            // the single visible item and with SHARE_MEDIA true.
                            currentDownloadingModelItemsArrayList.clear();
                            downloadingReferenceIdList.clear();
                            sfTinyDB.putListString("downloadingReferenceIdList", new ArrayList<String>());
                            currentDownloadingModelItemsArrayList.add(item);
                            downloadMediaNew();
                            if (SFUtils.isMyServiceRunning(context, DownloadService.class)) {
                                context.stopService(new Intent(context, DownloadService.class));
                            }
                            context.startService(new Intent(context, DownloadService.class)
                                    .putExtra(DownloadService.CURRENT_DOWNLOAD_LIST, currentDownloadingModelItemsArrayList)
                                    .putExtra(DownloadService.DOWNLOAD_REFERENCE_ID_LIST, downloadingReferenceIdList)
                                    .putExtra(DownloadService.INSTA_MEDIA_DATA, instaMedia)
                                    .putExtra(DownloadService.SHARE_MEDIA, true)
                                    .putExtra(DownloadService.RE_POST_MEDIA, false));
                        }
                    }
                } else {
                    EventBus.getDefault().post(new EventsFromFragments().setInvokeStoragePermissionChecker(true, false));
                }
                break;
            case R.id.fadd_iv_re_post:
                if (isInWritableCondition() && modelItemsArrayList != null && modelItemsArrayList.size() > 0) {
                    ModelItems item = modelItemsArrayList.get(fadd_vp_content.getCurrentItem());
                    ModelItems itemsWithLocalUri = databaseInstaStories.isMediaAlreadyDownloaded(item.get_media_id());
                    File fileDownloaded = new File(itemsWithLocalUri.get_local_uri());
                    // An existing local file is re-posted at once; otherwise the single visible
                    // item is downloaded with RE_POST_MEDIA true.
                    if (fileDownloaded.exists()) {
                        rePostMedia(itemsWithLocalUri);
                    } else {
                        if (DownloadHelper.isPendingDownload(context)) {
                            tooltip = SFUtils.showToolTip(context, v, Gravity.TOP, "Downloading in progress...");
                        } else {
                            currentDownloadingModelItemsArrayList.clear();
                            downloadingReferenceIdList.clear();
                            sfTinyDB.putListString("downloadingReferenceIdList", new ArrayList<String>());
                            currentDownloadingModelItemsArrayList.add(item);
                            downloadMediaNew();
                            if (SFUtils.isMyServiceRunning(context, DownloadService.class)) {
                                context.stopService(new Intent(context, DownloadService.class));
                            }
                            context.startService(new Intent(context, DownloadService.class)
                                    .putExtra(DownloadService.CURRENT_DOWNLOAD_LIST, currentDownloadingModelItemsArrayList)
                                    .putExtra(DownloadService.DOWNLOAD_REFERENCE_ID_LIST, downloadingReferenceIdList)
                                    .putExtra(DownloadService.INSTA_MEDIA_DATA, instaMedia)
                                    .putExtra(DownloadService.SHARE_MEDIA, false)
                                    .putExtra(DownloadService.RE_POST_MEDIA, true));
                        }
                    }
                } else {
                    EventBus.getDefault().post(new EventsFromFragments().setInvokeStoragePermissionChecker(true, false));
                }
                break;
            case R.id.fadd_iv_launch_insta:
                launchInstagram();
                break;
            case R.id.fadd_iv_clear:
                // CLEAR empties the field, list and pager, and resets currentUrl.
                content_loading_status = CONTENT_LOADING_STATUS.CLEAR;
                toggleContentUI();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.fadd_iv_share:
                tooltip = SFUtils.showToolTip(context, v, Gravity.BOTTOM, "Share");
                break;
            case R.id.fadd_iv_re_post:
                tooltip = SFUtils.showToolTip(context, v, Gravity.BOTTOM, "Re-post");
                break;
            case R.id.fadd_iv_launch_insta:
                tooltip = SFUtils.showToolTip(context, v, Gravity.TOP, "Launch Instagram");
                break;
            case R.id.fadd_iv_clear:
                tooltip = SFUtils.showToolTip(context, v, Gravity.BOTTOM, "Delete");
                break;
        }
        return true;
    }

    private void loadMedia(String clipboardData, boolean fromClipboard) {
        SFUtils.hideKeyboard(context);
        if (clipboardData != null && clipboardData.isEmpty()) {
            content_loading_status = CONTENT_LOADING_STATUS.CLEAR;
            toggleContentUI();
            tooltip = SFUtils.showToolTip(context, fadd_et_media_url, Gravity.TOP, "Not a valid Instagram media URL");
        } else if (clipboardData != null && (clipboardData.toLowerCase().contains("https://www.instagram.com/p/")
                || Pattern.matches("https://www.instagram.com/.*/p/.*", clipboardData.toLowerCase()))
                && !currentUrl.equalsIgnoreCase(clipboardData)) {
            // currentUrl is set before the request, so a second trigger with the same link during
            // loading is ignored by the check above.
            currentUrl = clipboardData;
            startResolution(currentUrl);
            // The field shows the accepted URL, which matters for clipboard input, and the cursor
            // is moved to its end.
            fadd_et_media_url.setText(clipboardData);
            fadd_et_media_url.setSelection(fadd_et_media_url.getText().length());
            // The found-URL event is posted only when the link came from the clipboard, not when
            // it was typed.
            if (fromClipboard) {
                EventBus.getDefault().post(new EventsFromFragments().setFoundValidInstaURL(true));
            }
        } else if (!fromClipboard && !currentUrl.equalsIgnoreCase(clipboardData)) {
            tooltip = SFUtils.showToolTip(context, fadd_et_media_url, Gravity.TOP, "Not a valid Instagram media URL");
        }
    }

    /**
     * The URL shape is checked again here after lowercasing, so a call with any other string does
     * nothing and the UI stays as it was.
     */
    private void startResolution(String url) {
        if (url != null && (url.toLowerCase().contains("https://www.instagram.com/p/")
                || Pattern.matches("https://www.instagram.com/.*/p/.*", url.toLowerCase()))) {
            content_loading_status = CONTENT_LOADING_STATUS.LOADING;
            toggleContentUI();
            // instaMedia is cleared while the request runs, so inflateData has nothing to show
            // until a successful response replaces it.
            instaMedia = null;
            new SFUtils().resolveMediaItem(context, url, new SFUtils.SFUtilsCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A response with an error key counts as a failure even though the request
                    // returned; unlike onFailure, no tooltip is shown.
                    if (response.has("error")) {
                        content_loading_status = CONTENT_LOADING_STATUS.FAILURE;
                    } else {
                        instaMedia = new Gson().fromJson(response.toString(), InstaMedia.class);
                        content_loading_status = CONTENT_LOADING_STATUS.SUCCESS;
                        // inflateData fills the views before toggleContentUI makes the content
                        // visible.
                        inflateData();
                    }
                    toggleContentUI();
                }

                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    content_loading_status = CONTENT_LOADING_STATUS.FAILURE;
                    toggleContentUI();
                    tooltip = SFUtils.showToolTip(context, fadd_et_media_url, Gravity.TOP, errorMsg);
                }
            });
        }
    }

    /**
     * States that toggleContentUI maps onto view visibility and input enablement.
     */
    private enum CONTENT_LOADING_STATUS {
        CLEAR,
        LOADING,
        SUCCESS,
        FAILURE
    }

    /**
     * Starts null, which matches no branch in toggleContentUI, so the layout's initial state
     * stands until the first change.
     */
    private CONTENT_LOADING_STATUS content_loading_status;

    /**
     * Applies the view state for content_loading_status; callers set the field first and then call
     * this. Only CLEAR and FAILURE reset currentUrl, and only CLEAR also empties the field, the
     * list and the pager.
     */
    private void toggleContentUI() {
        if (content_loading_status == CONTENT_LOADING_STATUS.CLEAR) {
            fadd_ll_content.setVisibility(View.INVISIBLE);
            fadd_ll_no_data.setVisibility(View.VISIBLE);
            fadd_iv_download.setVisibility(View.GONE);
            // Clearing the text, list and adapter here means the next load starts from nothing.
            fadd_et_media_url.setText("");
            fadd_et_media_url.clearFocus();
            fadd_et_media_url.setEnabled(true);
            fadd_iv_load_media.setEnabled(true);
            fadd_pw_progress.setVisibility(View.INVISIBLE);
            currentUrl = "";
            modelItemsArrayList.clear();
            fadd_vp_content.setAdapter(null);
        } else if (content_loading_status == CONTENT_LOADING_STATUS.LOADING) {
            fadd_ll_content.setVisibility(View.INVISIBLE);
            fadd_ll_no_data.setVisibility(View.GONE);
            fadd_iv_download.setVisibility(View.GONE);
            fadd_et_media_url.clearFocus();
            // The field and load button are disabled so another URL cannot be submitted by hand
            // while the request runs.
            fadd_et_media_url.setEnabled(false);
            fadd_iv_load_media.setEnabled(false);
            fadd_pw_progress.setVisibility(View.VISIBLE);
        } else if (content_loading_status == CONTENT_LOADING_STATUS.SUCCESS) {
            fadd_ll_content.setVisibility(View.VISIBLE);
            fadd_ll_no_data.setVisibility(View.GONE);
            fadd_iv_download.setVisibility(View.VISIBLE);
            fadd_et_media_url.requestFocus();
            fadd_et_media_url.setEnabled(true);
            fadd_iv_load_media.setEnabled(true);
            fadd_pw_progress.setVisibility(View.INVISIBLE);
            // The download tip appears only on the first success ever, guarded by a stored
            // settings flag.
            if (!settingsManager.getBooleanField("_download_tip_shown")) {
                tooltip = SFUtils.showToolTip(context, fadd_iv_download, Gravity.TOP, "Download here");
                settingsManager.updateBooleanField("_download_tip_shown", true);
            }
        } else if (content_loading_status == CONTENT_LOADING_STATUS.FAILURE) {
            fadd_ll_content.setVisibility(View.INVISIBLE);
            fadd_ll_no_data.setVisibility(View.VISIBLE);
            fadd_iv_download.setVisibility(View.GONE);
            fadd_et_media_url.requestFocus();
            fadd_et_media_url.setEnabled(true);
            fadd_iv_load_media.setEnabled(true);
            fadd_pw_progress.setVisibility(View.INVISIBLE);
            // The text stays so the user can edit it, and resetting currentUrl lets the same text
            // be retried.
            currentUrl = "";
        }
    }

    /**
     * Fills the header texts, sizes the pager from the media dimensions and builds one item per
     * node, or one for the post itself.
     */
    private void inflateData() {
        // The callback can arrive after the fragment is detached; getChildFragmentManager and
        // Glide.with(this) below need an attached fragment.
        if (!isAdded()) {
            return;
        }
        if (instaMedia != null) {
            fadd_tv_username.setText(SFUtils.encodeToHTML(String.format(Locale.getDefault(), "<b>%s</b>", instaMedia.getOwner().getUsername())));
            fadd_tv_date.setText(String.format(Locale.ENGLISH, "Posted %s", SFUtils.formatTimeAgo(instaMedia.gettaken_at_timestamp())));
            // Groups digits in threes, for example 1234567 becomes 1,234,567.
            String likes = new DecimalFormat("###,###,###").format(instaMedia.getLikes_count());
            // Videos show the same likes count under the label Plays.
            fadd_tv_likes_plays.setText(instaMedia.isVideo() ? String.format(Locale.getDefault(), "%s Plays", likes) : String.format(Locale.getDefault(), "%s Likes", likes));
            fadd_tv_comments.setText(String.format(Locale.getDefault(), "%s Comments", new DecimalFormat("###,###,###").format(instaMedia.getComments_count())));
            float loadedImageAspectRatio, width, height;
            width = instaMedia.getDimensions().getWidth();
            height = instaMedia.getDimensions().getHeight();
            loadedImageAspectRatio = width / height;
            SFUtils.log("width: " + instaMedia.getDimensions().getWidth() + " height: " + instaMedia.getDimensions().getHeight());
            SFUtils.log("loadedImageAspectRatio: " + loadedImageAspectRatio);
            // Tall media are capped in steps so the pager is never taller than twice the screen
            // width. Example with screenWidth 1080: a 1080x1350 post gives ratio 0.8 and height
            // 1350, a ratio of 0.55 gives 1080/0.6 = 1800, and 1080x2400 gives 0.45 and height
            // 2160.
            if (loadedImageAspectRatio < 0.5) {
                newImageHeight = (float) (screenWidth / 0.5);
            } else if (loadedImageAspectRatio < 0.6) {
                newImageHeight = (float) (screenWidth / 0.6);
            } else if (loadedImageAspectRatio < 0.7) {
                newImageHeight = (float) (screenWidth / 0.7);
            } else {
                newImageHeight = screenWidth / loadedImageAspectRatio;
            }
            // Width fills the parent and the computed height is truncated to whole pixels.
            fadd_vp_content.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) newImageHeight
            ));
            // A new list is assigned and the old adapter detached, so no stale pages remain.
            modelItemsArrayList = new ArrayList<>();
            fadd_vp_content.setAdapter(null);
            ArrayList<InstaNodes> instaNodesArrayList = instaMedia.getNodes();
            if (instaNodesArrayList != null) {
                // Each node becomes one page; a null node entry is replaced by an item built from
                // the post's own fields.
                for (InstaNodes modelNodes : instaNodesArrayList) {
                    if (modelNodes != null) {
                        modelItemsArrayList.add(new ModelItems(modelNodes.getId(), modelNodes.getDisplay_url(), modelNodes.is_video(),
                                modelNodes.getVideo_url(), modelNodes.getVideo_view_count()));
                    } else {
                        modelItemsArrayList.add(new ModelItems(instaMedia.getId(), instaMedia.getdisplay_url(), instaMedia.isVideo(),
                                instaMedia.getVideoUrl(), instaMedia.getvideo_view_count()));
                    }
                }
                fadd_vp_content.setAdapter(new ItemsAdapter(getChildFragmentManager()));
                fadd_ci_indicator.setViewPager(fadd_vp_content);
            }
            // When the post has no node list, or an empty one, the post itself becomes the single
            // page and the adapter is set again.
            if (modelItemsArrayList.size() <= 0) {
                modelItemsArrayList.add(new ModelItems(instaMedia.getId(), instaMedia.getdisplay_url(),
                        instaMedia.isVideo(), instaMedia.getVideoUrl(), instaMedia.getvideo_view_count()));
                fadd_vp_content.setAdapter(new ItemsAdapter(getChildFragmentManager()));
                fadd_ci_indicator.setViewPager(fadd_vp_content);
            }
            Glide.with(this).load(instaMedia.getOwner().getProfilePicUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(fadd_iv_profile_photo);
            // The page indicator appears only when there are at least two pages.
            fadd_ci_indicator.setVisibility(modelItemsArrayList.size() > 1 ? View.VISIBLE : View.GONE);
            fadd_ll_content.setVisibility(View.VISIBLE);
            fadd_et_media_url.setEnabled(true);
            fadd_iv_load_media.setEnabled(true);
        }
    }

    /**
     * Reads the outer modelItemsArrayList live; inflateData attaches a new instance whenever it
     * replaces the list, so the count and the pages stay in step.
     */
    private class ItemsAdapter extends FragmentStatePagerAdapter {

        ItemsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return modelItemsArrayList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a fresh FragmentADDItem built from the item at that index.
            return FragmentADDItem.newInstance(modelItemsArrayList.get(position));
        }
    }

    /**
     * Enqueues one DownloadManager request per item in currentDownloadingModelItemsArrayList: the
     * video URL for videos, the display source otherwise. Files are named by media id, so a video
     * with id 123 is saved as 123.mp4 and an image as 123.jpg.
     */
    private void downloadMediaNew() {
        for (ModelItems item : currentDownloadingModelItemsArrayList) {
            String downloadUrl = item.is_video() ? item.get_video_url() : item.get_display_src();
            String filename = String.format(Locale.getDefault(), item.is_video() ? "%s.mp4" : "%s.jpg", item.get_media_id());
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            // Wi-Fi or mobile data are allowed, but not roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(filename);
            request.setDescription("Downloading Please wait");
            request.setVisibleInDownloadsUi(true);
            // The stored location has the /storage/emulated/0 prefix removed, so the rest becomes
            // a path under external storage; for example /storage/emulated/0/Saved becomes /Saved.
            String downloadLocation = settingsManager.getStringField("_download_location").replace("/storage/emulated/0", "");
            request.setDestinationInExternalPublicDir(downloadLocation, filename);
            // enqueue returns the request id; all ids are persisted in one write after the loop.
            long referenceId = downloadManager.enqueue(request);
            downloadingReferenceIdList.add(String.valueOf(referenceId));
        }
        sfTinyDB.putListString("downloadingReferenceIdList", downloadingReferenceIdList);
    }

    /**
     * Returns false when no row matches the id, false when the status is paused, and true for any
     * other status.
     */
    private boolean isDownloadSuccess(long downloadId) {
        boolean value = true;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_PAUSED == c.getInt(columnIndex)) {
                value = false;
            }
            return value;
        }
        return false;
    }

    @Override
    public void rePostMedia(ModelItems item) {
        String mimeType;
        String filePath;
        if (item.is_video()) {
            mimeType = "video/*";
            filePath = item.get_local_uri();
        } else {
            mimeType = "image/*";
            filePath = item.get_local_uri();
        }
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            // The send intent targets the app package directly, so no chooser is shown.
            i.setPackage("com.instagram.android");
            i.setType(mimeType);
            File file = new File(filePath);
            Uri uri;
            // From Android N on, file URIs passed to another app are rejected, so a content URI
            // from FileProvider is used; the authority must match the provider declared for the
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, "com.daldabex.instasaver.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            i.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            launchInstagram();
        }
    }

    @Override
    public void launchInstagram() {
        SFUtils.hideKeyboard(context);
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
            if (launchIntent == null) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.instagram.com"));
                startActivity(i);
            } else {
                // NEW_TASK starts the other app in its own task rather than on top of this one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);
            }
        } catch (ActivityNotFoundException e) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.instagram.com"));
            startActivity(i);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isAdded() && isVisible()) {
            if (!isVisibleToUser) {
                EventBus.getDefault().post(new EventsFromFragments().setPauseIfAnyVideoPlaying(true));
            }
        }
    }

    @Subscribe
    public void onEventMainThread(EventsFromFragments events) {
        // do nothing
    }
}
