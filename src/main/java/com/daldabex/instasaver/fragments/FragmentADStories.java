/*
 * Lists the stories saved in the local database, with swipe-to-refresh, and lets the user preview,
 * share, re-post or delete each one, downloading again any media whose local file is gone.
 * getAllStoriesFromDB reads the stories in the background, sizes each row from its media
 * dimensions, then updateMediaItemsOfStories attaches each story's media items. Clicks from the
 * adapter go to resolveMedia: when the shown item's file exists the action runs at once, otherwise
 * after confirmation the story's server URL is resolved, files are queued with DownloadManager and
 * DownloadService is started with the chosen action. modelStoriesArrayList is the adapter's own
 * list, so every change to it is followed by an adapter notify call. EventsFromFragments delivered
 * to onEventMainThread trigger share, re-post, preview or refresh.
 */
package com.daldabex.instasaver.fragments;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.daldabex.instasaver.R;
import com.daldabex.instasaver.adapters.AdapterStories;
import com.daldabex.instasaver.dialogs.DialogFragmentImagePreview;
import com.daldabex.instasaver.dialogs.DialogFragmentMedialPlay;
import com.daldabex.instasaver.events.EventsFromFragments;
import com.daldabex.instasaver.helpers.DownloadHelper;
import com.daldabex.instasaver.helpers.SFAdsGenerator;
import com.daldabex.instasaver.helpers.SFDialogsHelper;
import com.daldabex.instasaver.helpers.SFUtils;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;
import com.daldabex.instasaver.models_gson.InstaMedia;
import com.daldabex.instasaver.services.DownloadService;
import com.tooltip.Tooltip;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class FragmentADStories extends FragmentBase {
    View rootView;
    AdapterStories adapterStories;
    RecyclerView fads_rv_saved_photos;
    SwipeRefreshLayout fads_srl_refresh;
    TextView fads_tv_no_media;
    MaterialProgressBar fads_pb_download_progress;
    Tooltip tooltip;
    DownloadManager downloadManager;


    /**
     * Items in the current download batch; resolveMedia clears it and adds one item before
     * downloadMediaNew enqueues each entry.
     */
    ArrayList<ModelItems> currentDownloadingModelItemsArrayList = new ArrayList<>();
    /**
     * DownloadManager ids as strings, in the same order as the batch items; they are also stored
     * under "downloadingReferenceIdList" in sfTinyDB and passed to DownloadService.
     */
    ArrayList<String> downloadingReferenceIdList = new ArrayList<>();

    /**
     * The adapter is built with this same list instance, so items added or removed here must be
     * reported to adapterStories.
     */
    ArrayList<ModelStories> modelStoriesArrayList = new ArrayList<>();

    public FragmentADStories() {
        // Required empty public constructor
    }

    /**
     * Arguments are an empty Bundle; the fragment reads no arguments.
     */
    public static FragmentADStories newInstance() {
        Bundle args = new Bundle();
        FragmentADStories fragment = new FragmentADStories();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ad_stories, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for downloadMediaNew, which enqueues every download through it; context is an
        // inherited field.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        fads_tv_no_media = view.findViewById(R.id.fads_tv_no_media);
        fads_pb_download_progress = view.findViewById(R.id.fads_pb_download_progress);
        SFAdsGenerator.generateAd(getActivity(), view.findViewById(R.id.banner_ad_linearlayout));
        fads_srl_refresh = view.findViewById(R.id.fads_srl_refresh);
        fads_srl_refresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(context, R.color.app_primary_darker));
        fads_srl_refresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.app_white), ContextCompat.getColor(context, R.color.app_white));
        // A swipe reloads the whole list from the database.
        fads_srl_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAllStoriesFromDB();
            }
        });
        fads_rv_saved_photos = view.findViewById(R.id.fads_rv_saved_photos);
        ((SimpleItemAnimator) fads_rv_saved_photos.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        fads_rv_saved_photos.setLayoutManager(llm);
        // Profile taps open user details by username; image, share and re-post taps all go through
        // resolveMedia with their selection; delete goes to deleteStory.
        adapterStories = new AdapterStories(context, modelStoriesArrayList, new AdapterStories.RecyclerViewClickListener() {
            @Override
            public void onItemClickListener(View view, int position, AdapterStories.USER_SELECTION userSelection) {
                if (userSelection == AdapterStories.USER_SELECTION.US_USER_PROFILE) {
                    openUserDetails(modelStoriesArrayList.get(position).get_username());
                } else if (userSelection == AdapterStories.USER_SELECTION.US_IMAGE) {
                    resolveMedia(view, position, userSelection);
                } else if (userSelection == AdapterStories.USER_SELECTION.US_SHARE) {
                    resolveMedia(view, position, userSelection);
                } else if (userSelection == AdapterStories.USER_SELECTION.US_RE_POST) {
                    resolveMedia(view, position, userSelection);
                } else if (userSelection == AdapterStories.USER_SELECTION.US_DELETE) {
                    deleteStory(position);
                }
            }

            // Long presses only show a label; the tooltip is kept in a field so onPause can
            // dismiss it.
            @Override
            public void onItemLongClickListener(View view, int position, AdapterStories.USER_SELECTION userSelection) {
                if (userSelection == AdapterStories.USER_SELECTION.US_SHARE) {
                    tooltip = SFUtils.showToolTip(context, view, Gravity.BOTTOM, "Share");
                } else if (userSelection == AdapterStories.USER_SELECTION.US_RE_POST) {
                    tooltip = SFUtils.showToolTip(context, view, Gravity.BOTTOM, "Re-post");
                } else if (userSelection == AdapterStories.USER_SELECTION.US_DELETE) {
                    tooltip = SFUtils.showToolTip(context, view, Gravity.BOTTOM, "Delete");
                }
            }

            // A pager tap is treated as an image tap; viewPagerPosition is not used because
            // resolveMedia reads the position stored on the story.
            @Override
            public void onPagerItemClickListner(View view, int position, int viewPagerPosition) {
                resolveMedia(view, position, AdapterStories.USER_SELECTION.US_IMAGE);
            }
        });
        fads_rv_saved_photos.setAdapter(adapterStories);
        // First load, after the adapter is attached so the notify calls in the load have a target.
        getAllStoriesFromDB();
    }

    /**
     * Picks the media item at the story's stored pager position and acts on it locally when its
     * file exists; when it does not, a dialog offers a fresh download through the other overload
     * or deletion of the whole story.
     */
    private void resolveMedia(final View anchorView, final int position, final AdapterStories.USER_SELECTION userSelection) {
        // A reload clears the list in onPreExecute, so a click can carry a stale position; with an
        // empty list and position 2 this returns without action.
        if (position >= modelStoriesArrayList.size())
            return;
        final ModelStories singleModelStories = modelStoriesArrayList.get(position);
        if (singleModelStories.getModelItemsArrayList().size() == 0) {
            SFUtils.showToast(context, "Can't find media");
            return;
        }
        // The stored pager position must be a valid index into the items list.
        final ModelItems singleModelItems = singleModelStories.getModelItemsArrayList().get(singleModelStories.get_view_pager_position());
        if (singleModelItems.is_file_exist()) {
            if (userSelection == AdapterStories.USER_SELECTION.US_SHARE) {
                shareMedia(singleModelItems);
            } else if (userSelection == AdapterStories.USER_SELECTION.US_RE_POST) {
                rePostMedia(singleModelItems);
            } else if (userSelection == AdapterStories.USER_SELECTION.US_IMAGE) {
                openPreview(singleModelStories, singleModelItems);
            }
        } else {
            SFDialogsHelper.showCallbackDialog(context, "One or More Media item is not available. Do you want to re-download or delete the story?", "Download", "Delete", new SFDialogsHelper.SFSimpleCallbackIFace() {
                @Override
                public void onPositiveButtonClicked() {
                    resolveMedia(anchorView, singleModelItems, singleModelStories, userSelection);
                }

                @Override
                public void onNegativeButtonClicked() {
                    deleteStory(position);
                }
            });
        }
    }

    /**
     * Public entry for other components to reload the list.
     */
    public void reloadPage() {
        getAllStoriesFromDB();
    }

    /**
     * Shows a progress notification, then asks SFUtils.resolveMediaItem for the story's server
     * URL; a reply with an "error" key, a failure or a busy downloader each show a tooltip at the
     * anchor and clear the notification.
     */
    private void resolveMedia(final View anchorView, final ModelItems singleModelItems, ModelStories singleModelStories, final AdapterStories.USER_SELECTION userSelection) {
        SFUtils.showToast(context, "Downloading media");
        showNotification();
        new SFUtils().resolveMediaItem(context, singleModelStories.get_server_url(), new SFUtils.SFUtilsCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (jsonObject.has("error")) {
                    tooltip = SFUtils.showToolTip(context, anchorView, Gravity.TOP, "Unable to resolve...");
                    clearNotification();
                } else {
                    // Parsed only after the error check, because an error reply has a different
                    // shape.
                    final InstaMedia instaMedia = new Gson().fromJson(jsonObject.toString(), InstaMedia.class);
                    // Without writable storage nothing is downloaded; an event asks the host to
                    // run the storage permission check.
                    if (isInWritableCondition()) {
                        // Only one batch at a time: while DownloadHelper reports a pending
                        // download the request is dropped.
                        if (DownloadHelper.isPendingDownload(context)) {
                            tooltip = SFUtils.showToolTip(context, anchorView, Gravity.TOP, "Downloading in progress...");
                            clearNotification();
                        } else {
                            // Old ids are cleared in memory and in storage first, so ids from an
                            // earlier batch are not tracked with this one.
                            downloadingReferenceIdList.clear();
                            sfTinyDB.putListString("downloadingReferenceIdList", new ArrayList<String>());
                            currentDownloadingModelItemsArrayList.clear();
                            // Only the single item passed from the dialog is queued, not the rest
                            // of the story.
                            currentDownloadingModelItemsArrayList.add(singleModelItems);
                            // Must run before the service starts so the id list placed in the
                            // Intent already holds the new ids.
                            downloadMediaNew();

                            // A running instance is stopped first so the start that follows begins
                            // with this batch's extras.
                            if(SFUtils.isMyServiceRunning(context, DownloadService.class))
                            {
                                context.stopService(new Intent(context, DownloadService.class));
                            }
                            // The callers pass only US_IMAGE, US_SHARE or US_RE_POST, so exactly
                            // one of the three flags is true and tells the service what to do when
                            // the file arrives.
                            context.startService(
                                    new Intent(context, DownloadService.class)
                                            .putExtra(DownloadService.CURRENT_DOWNLOAD_LIST, currentDownloadingModelItemsArrayList)
                                            .putExtra(DownloadService.DOWNLOAD_REFERENCE_ID_LIST, downloadingReferenceIdList)
                                            .putExtra(DownloadService.INSTA_MEDIA_DATA, instaMedia)
                                            .putExtra(DownloadService.SHARE_MEDIA, userSelection == AdapterStories.USER_SELECTION.US_SHARE)
                                            .putExtra(DownloadService.RE_POST_MEDIA, userSelection == AdapterStories.USER_SELECTION.US_RE_POST)
                                            .putExtra(DownloadService.IS_PREVIEW, userSelection == AdapterStories.USER_SELECTION.US_IMAGE)
                            );
                        }
                    } else {
                        EventBus.getDefault().post(new EventsFromFragments().setInvokeStoragePermissionChecker(true, false));
                    }
                }
            }

            // The failure message itself is shown as the tooltip text.
            @Override
            public void onFailure(int errorId, String errorMessage) {
                tooltip = SFUtils.showToolTip(context, anchorView, Gravity.TOP, errorMessage);
                clearNotification();
            }
        });
    }


    /**
     * Both models go to the dialog as Serializable arguments; video items open the media player
     * dialog, all others the image preview.
     */
    private void openPreview(ModelStories singleModelStories, ModelItems singleModelItems) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("modelStories", singleModelStories);
        bundle.putSerializable("modelItems", singleModelItems);
        if (singleModelItems.is_video()) {
            DialogFragmentMedialPlay dialogFragmentMedialPlay = new DialogFragmentMedialPlay();
            dialogFragmentMedialPlay.setArguments(bundle);
            dialogFragmentMedialPlay.show(getFragmentManager(), "dialogFragmentMedialPlay");
        } else {
            DialogFragmentImagePreview dialogFragmentImagePreview = new DialogFragmentImagePreview();
            dialogFragmentImagePreview.setArguments(bundle);
            dialogFragmentImagePreview.show(getFragmentManager(), "dialogFragmentImagePreview");
        }
    }

    /**
     * Clears the resolving notification, then queues one DownloadManager request per batch item
     * and records its id. Videos use the video URL and images the display source; the name is the
     * media id plus extension, so a video with id 123 becomes 123.mp4.
     */
    private void downloadMediaNew() {
        clearNotification();
        for (ModelItems modelItem : currentDownloadingModelItemsArrayList) {
            String downloadUrl = modelItem.is_video() ? modelItem.get_video_url() : modelItem.get_display_src();
            String fileName = String.format(Locale.getDefault(), modelItem.is_video() ? "%s.mp4" : "%s.jpg", modelItem.get_media_id());
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            // Wi-Fi or mobile data are allowed, but not roaming.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(fileName);
            request.setDescription("Downloading Please wait");
            request.setVisibleInDownloadsUi(true);
            // The stored location is an absolute path; removing the "/storage/emulated/0" prefix
            // makes it relative to the public external directory, so "/storage/emulated/0/Stories"
            // becomes "/Stories".
            request.setDestinationInExternalPublicDir(settingsManager.getStringField("_download_location").replace("/storage/emulated/0", ""), fileName);
            long downloadingID = downloadManager.enqueue(request);
            downloadingReferenceIdList.add(String.valueOf(downloadingID));
        }
        // Saved after the loop so the stored list holds every id of the batch.
        sfTinyDB.putListString("downloadingReferenceIdList", downloadingReferenceIdList);
    }

    private void deleteStory(final int position) {
        // The story is taken when the dialog opens, so a reload before the user confirms does
        // not change which story is deleted.
        final ModelStories singleModelStories = modelStoriesArrayList.get(position);
        // The database row is always dropped on confirm; the checkbox only decides whether the
        // local media files are deleted too.
        SFDialogsHelper.showCheckboxDialog(context,
                getString(R.string.delete_story_title),
                getString(R.string.delete_story),
                getString(R.string.delete_story_yes),
                getString(R.string.delete_story_no),
                new SFDialogsHelper.SFCheckBoxCallbackIFace() {
                    @Override
                    public void onPositiveButtonClicked(boolean isCheckBoxChecked) {
                        databaseInstaStories.dropParticularStory(singleModelStories.get_story_id());
                        for (ModelItems singleModelItems : singleModelStories.getModelItemsArrayList()) {
                            if (isCheckBoxChecked) {
                                // The item's local URI is used directly as a file path; missing
                                // files are skipped and failed deletes are ignored.
                                File file = new File(singleModelItems.get_local_uri());
                                if (file.exists()) {
                                    if (file.delete()) {
                                        SFUtils.log("Media deleted successfully");
                                    }
                                }
                            }
                        }
                        // A reload while the dialog was open replaced the rows, so the list is
                        // read again instead.
                        if (modelStoriesArrayList.indexOf(singleModelStories) != position) {
                            getAllStoriesFromDB();
                            return;
                        }
                        // Removing the row this way keeps the other rows' animations instead of
                        // rebinding the whole list.
                        modelStoriesArrayList.remove(position);
                        adapterStories.notifyItemRemoved(position);
                        // When no story is left after a removal, the full dataset is refreshed.
                        // The empty-state text is then shown.
                        if (modelStoriesArrayList.size() == 0) {
                            modelStoriesArrayList.clear();
                            adapterStories.notifyDataSetChanged();
                        }
                        // The empty-state text follows the remaining count, e.g. deleting the last
                        // of one story leaves 0 and shows the no-stories text.
                        if (modelStoriesArrayList.size() > 0) {
                            fads_tv_no_media.setVisibility(View.GONE);
                        } else {
                            fads_tv_no_media.setVisibility(View.VISIBLE);
                            fads_tv_no_media.setText(getString(R.string.no_stories));
                        }
                    }
                }
        );
    }


    @Override
    public void onPause() {
        // The tooltip is dismissed so it does not stay on screen after the fragment is paused.
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Files may have been removed while the fragment was not visible, so each item's exists
        // flag is checked again and every row is redrawn.
        if (modelStoriesArrayList.size() > 0) {
            for (ModelStories singleModelStories : modelStoriesArrayList) {
                for (ModelItems singleModelItems : singleModelStories.getModelItemsArrayList()) {
                    singleModelItems.set_file_exist(new File(singleModelItems.get_local_uri()).exists());
                }
            }
            adapterStories.notifyItemRangeChanged(0, modelStoriesArrayList.size());
        }
    }

    /**
     * Loads stories off the main thread and rebuilds the list. onPreExecute empties the list and
     * shows a waiting text before the query, and onPostExecute refills it and ends the refresh
     * spinner.
     */
    @SuppressLint("StaticFieldLeak")
    private void getAllStoriesFromDB() {
        new AsyncTask<Void, Void, ArrayList<ModelStories>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The list is cleared before the query starts, so a click during loading finds
                // fewer rows, which resolveMedia and deleteStory check.
                modelStoriesArrayList.clear();
                adapterStories.notifyDataSetChanged();
                fads_tv_no_media.setVisibility(View.VISIBLE);
                fads_tv_no_media.setText("Please wait...");
                // Posting the call puts it on the view's message queue instead of setting the
                // spinner directly.
                fads_srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        fads_srl_refresh.setRefreshing(true);
                    }
                });
            }

            @Override
            protected ArrayList<ModelStories> doInBackground(Void... voids) {
                return databaseInstaStories.listAllStories();
            }

            @Override
            protected void onPostExecute(ArrayList<ModelStories> singleModelDownloadedPhotos) {
                super.onPostExecute(singleModelDownloadedPhotos);
                if (singleModelDownloadedPhotos.size() > 0) {
                    fads_tv_no_media.setVisibility(View.GONE);
                    for (int i = 0; i < singleModelDownloadedPhotos.size(); i++) {
                        ModelStories modelStories = singleModelDownloadedPhotos.get(i);

                         // Width over height: 1080 by 1920 gives 0.5625. A height of 0 gives
                         // Infinity or NaN, and both reach the last branch and end as a viewport
                         // height of 0.
                         float loadedImageAspectRatio = (float) modelStories.get_dimen_w() / modelStories.get_dimen_h();
                        SFUtils.log("width: " + modelStories.get_dimen_w() + " height: " + modelStories.get_dimen_h());
                        SFUtils.log("loadedImageAspectRatio: " + loadedImageAspectRatio);


                        // Very tall media is capped at fixed aspect ratios
                        float viewPort_dynamic_height;
                        // With a 1080 screen width, ratio 0.4 gives 2160, 0.55 gives 1800, 0.65
                        // gives about 1542 and 1.0 gives 1080, so a row is never taller than twice
                        // the width.
                        if (loadedImageAspectRatio< 0.5) {
                            viewPort_dynamic_height = (float) (screenWidth / 0.5);
                        }
                         else if (loadedImageAspectRatio < 0.6) {
                            viewPort_dynamic_height = (float) (screenWidth / 0.6);
                        }
                        else if (loadedImageAspectRatio < 0.7) {
                            viewPort_dynamic_height = (float) (screenWidth / 0.7);
                        }
                        else {
                            viewPort_dynamic_height = screenWidth / loadedImageAspectRatio;
                        }
                        // The cast truncates, e.g. 1542.86 becomes 1542.
                        modelStories.set_viewport_height((int) viewPort_dynamic_height);
                        modelStoriesArrayList.add(modelStories);
                    }
                    // Every story is reported as inserted into the list that was cleared. The
                    // notifyItemChanged calls in updateMediaItemsOfStories then refresh each row.
                    adapterStories.notifyItemRangeInserted(0, modelStoriesArrayList.size());
                    // Media items are attached only after the rows are inserted, so each row is
                    // first drawn without items and then redrawn.
                    updateMediaItemsOfStories();
                } else {
                    fads_tv_no_media.setVisibility(View.VISIBLE);
                    fads_tv_no_media.setText(getString(R.string.no_stories));
                }
                // The spinner is stopped in both the empty and the non-empty case.
                fads_srl_refresh.post(new Runnable() {
                    @Override
                    public void run() {
                        fads_srl_refresh.setRefreshing(false);
                    }
                });
            }
        }.execute();

    }

    /**
     * Replaces each story's items with those read from the database by story id and redraws that
     * row; it runs on the main thread because onPostExecute calls it.
     */
    private void updateMediaItemsOfStories() {
        for (int i = 0; i < modelStoriesArrayList.size(); i++) {
            ModelStories modelStories = modelStoriesArrayList.get(i);
            modelStories.setModelItemsArrayList(databaseInstaStories.listAllMediaItems(modelStories.get_story_id()));
            adapterStories.notifyItemChanged(i);
        }
    }

    /**
     * On Android O and later a channel is created only when the app has no channel yet. The
     * notification shows indeterminate progress and uses the same id that clearNotification
     * cancels.
     */
    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager != null && notificationManager.getNotificationChannels().size() < 1) {
                notificationManager.createNotificationChannel(new NotificationChannel("com.daldabex.instasaver", "Default Notification Channel", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        Notification notification = new NotificationCompat.Builder(context, "com.daldabex.instasaver")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Resolving Media Information")
                .setProgress(0, 0, true)
                .setAutoCancel(true)
                .setLights(Color.GREEN, 4000, 4000).build();
        if (notificationManager != null) {
            notificationManager.notify(100023, notification);
        }
    }

    /**
     * Cancels the resolving notification by its fixed id; it is called on errors, on a busy
     * downloader and before downloads are queued.
     */
    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(100023);
    }


    /**
     * Only the first true flag is handled, in the order share, re-post, preview, refresh; a
     * preview loads its story from the database by the id carried in the event.
     */
    @Subscribe
    public void onEventMainThread(EventsFromFragments eventsFromFragments) {
        if (eventsFromFragments.isShareMediaItem()) {
            shareMedia(eventsFromFragments.getModelItems());
        } else if (eventsFromFragments.isRePostMediaItem()) {
            rePostMedia(eventsFromFragments.getModelItems());
        } else if (eventsFromFragments.isPreviewMediaItem()) {
            openPreview(databaseInstaStories.getStoryFromId(eventsFromFragments.getPreviewStoryId()), eventsFromFragments.getModelItems());
        } else if (eventsFromFragments.isRefreshStories()) {
            getAllStoriesFromDB();
        }
    }

}
