/*
 * Holds the state of one download report: five separate flags for started, interrupted, completed,
 * progress and finish, plus an interruption message and a progress value. Setters return void, so
 * unlike the fragment events they cannot be chained, and several flags may be true at once; the
 * receiver decides which ones to act on.
 */
package com.daldabex.instasaver.events;

public class EventsFromService {
    private boolean downloadStarted = false;
    private boolean downloadInterrupted = false;
    private boolean downloadCompleted = false;
    private boolean downloadProgress = false;
    private boolean downloadFinish = false;

    /**
     * These start as an empty string and 0, so a receiver that reads them without the matching
     * flag set gets those defaults rather than null.
     */
    private String interruptedMessage = "";
    private int progressInfo = 0;

    public boolean isDownloadStarted() {
        return downloadStarted;
    }

    public void setDownloadStarted(boolean downloadStarted) {
        this.downloadStarted = downloadStarted;
    }

    public boolean isDownloadInterrupted() {
        return downloadInterrupted;
    }

    public void setDownloadInterrupted(boolean downloadInterrupted) {
        this.downloadInterrupted = downloadInterrupted;
    }

    public boolean isDownloadCompleted() {
        return downloadCompleted;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        this.downloadCompleted = downloadCompleted;
    }

    public boolean isDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(boolean downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isDownloadFinish() {
        return downloadFinish;
    }

    public void setDownloadFinish(boolean downloadFinish) {
        this.downloadFinish = downloadFinish;
    }

    public String getInterruptedMessage() {
        return interruptedMessage;
    }

    public void setInterruptedMessage(String interruptedMessage) {
        this.interruptedMessage = interruptedMessage;
    }

    public int getProgressInfo() {
        return progressInfo;
    }

    public void setProgressInfo(int progressInfo) {
        this.progressInfo = progressInfo;
    }

}
