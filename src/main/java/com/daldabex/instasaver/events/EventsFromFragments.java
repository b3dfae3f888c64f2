/*
 * A mutable event object that a fragment fills in to ask its receiver for work such as permission
 * checks, the folder chooser, handling a back press, refreshing stories, or sharing, re-posting or
 * previewing a downloaded item. Every flag starts false, the story id empty and the item as a new
 * ModelItems, so a receiver only sees what the sender actually set. Setters return the same object
 * so that several requests can be chained on one instance before it is sent.
 */
package com.daldabex.instasaver.events;

import com.daldabex.instasaver.models.ModelItems;

public class EventsFromFragments {
    private boolean invokeStoragePermissionChecker = false;
    private boolean invokeOverLayPermissionChecker = false;
    private boolean invokeFolderChooser = false;
    private boolean foundValidInstaURL = false;
    private boolean handleBackPress = false;
    private boolean onNewDownloadLocationSet = false;
    private boolean onNewMediaDownloaded = false;
    private boolean pauseIfAnyVideoPlaying = false;
    private boolean refreshStories = false;
    private boolean updateLinkDetection = false;

    /**
     * The share, re-post and preview requests all write the single modelItems field, so when more
     * than one is set on the same object, all of them read the item from the last call.
     */
    private boolean shareMediaItem = false;
    private boolean rePostMediaItem = false;
    private String previewStoryId = "";
    private boolean previewMediaItem = false;
    private ModelItems modelItems = new ModelItems();

    public boolean isInvokeStoragePermissionChecker() {
        return invokeStoragePermissionChecker;
    }

    public boolean isInvokeFolderChooser() {
        return invokeFolderChooser;
    }

    /**
     * Sets two flags at once, so a storage permission check and the folder chooser are requested
     * together; passing false as the second argument asks for the permission check alone.
     */
    public EventsFromFragments setInvokeStoragePermissionChecker(boolean invokeStoragePermissionChecker, boolean invokeFolderChooser) {
        this.invokeStoragePermissionChecker = invokeStoragePermissionChecker;
        this.invokeFolderChooser = invokeFolderChooser;
        return this;
    }

    public boolean isInvokeOverLayPermissionChecker() {
        return invokeOverLayPermissionChecker;
    }

    public EventsFromFragments setInvokeOverLayPermissionChecker(boolean invokeOverLayPermissionChecker) {
        this.invokeOverLayPermissionChecker = invokeOverLayPermissionChecker;
        return this;
    }

    public boolean isFoundValidInstaURL() {
        return foundValidInstaURL;
    }

    public EventsFromFragments setFoundValidInstaURL(boolean foundValidInstaURL) {
        this.foundValidInstaURL = foundValidInstaURL;
        return this;
    }

    public boolean isHandleBackPress() {
        return handleBackPress;
    }

    public EventsFromFragments setHandleBackPress(boolean handleBackPress) {
        this.handleBackPress = handleBackPress;
        return this;
    }

    public boolean isOnNewDownloadLocationSet() {
        return onNewDownloadLocationSet;
    }

    public EventsFromFragments setOnNewDownloadLocationSet(boolean onNewDownloadLocationSet) {
        this.onNewDownloadLocationSet = onNewDownloadLocationSet;
        return this;
    }

    public boolean isOnNewMediaDownloaded() {
        return onNewMediaDownloaded;
    }

    public EventsFromFragments setOnNewMediaDownloaded(boolean onNewMediaDownloaded) {
        this.onNewMediaDownloaded = onNewMediaDownloaded;
        return this;
    }

    public boolean isPauseIfAnyVideoPlaying() {
        return pauseIfAnyVideoPlaying;
    }

    public EventsFromFragments setPauseIfAnyVideoPlaying(boolean pauseIfAnyVideoPlaying) {
        this.pauseIfAnyVideoPlaying = pauseIfAnyVideoPlaying;
        return this;
    }

    public boolean isRefreshStories() {
        return refreshStories;
    }

    public EventsFromFragments setRefreshStories(boolean refreshStories) {
        this.refreshStories = refreshStories;
        return this;
    }

    public boolean isUpdateLinkDetection() {
        return updateLinkDetection;
    }

    public EventsFromFragments setUpdateLinkDetection(boolean updateLinkDetection) {
        this.updateLinkDetection = updateLinkDetection;
        return this;
    }

    public boolean isShareMediaItem() {
        return shareMediaItem;
    }

    public boolean isRePostMediaItem() {
        return rePostMediaItem;
    }

    public boolean isPreviewMediaItem() {
        return previewMediaItem;
    }

    public String getPreviewStoryId() {
        return previewStoryId;
    }

    /**
     * Returns the item from the most recent share, re-post or preview setter, or the default empty
     * ModelItems if none was called; a null passed to a setter comes back as null.
     */
    public ModelItems getModelItems() {
        return modelItems;
    }

    /**
     * Stores the item together with the flag, so passing false with an item still replaces
     * modelItems.
     */
    public EventsFromFragments setShareDownloadedMedia(boolean shareMediaItem, ModelItems modelItems) {
        this.shareMediaItem = shareMediaItem;
        this.modelItems = modelItems;
        return this;
    }

    public EventsFromFragments setRePostDownloadedMedia(boolean rePostMediaItem, ModelItems modelItems) {
        this.rePostMediaItem = rePostMediaItem;
        this.modelItems = modelItems;
        return this;
    }

    /**
     * The preview request also carries the story id, which otherwise stays the empty string.
     */
    public EventsFromFragments setPreviewDownloadedMedia(boolean previewMediaItem, String storyId, ModelItems modelItems) {
        this.previewMediaItem = previewMediaItem;
        this.previewStoryId = storyId;
        this.modelItems = modelItems;
        return this;
    }
}
