package com.daldabex.instasaver;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.daldabex.instasaver.services.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's and the device's part for the tests and the start: the media-resolver stand-in of
 * stubs/, the device's storage and DownloadManager, and starting the services the app asks for.
 * The app's own classes do everything else.
 */
public final class DeviceHost {
    public static final String SINGLE_PHOTO_POST = "https://www.instagram.com/p/sample1/";
    public static final String MULTI_ITEM_POST = "https://www.instagram.com/p/sample2/";
    public static final String UNKNOWN_POST = "https://www.instagram.com/p/nosuchpost/";
    public static final String STORAGE = "/storage/emulated/0";
    private static final int RESOLVER_PORT = 8765;
    private static Process resolver;

    private DeviceHost() {
    }

    /** Starts the media-resolver stand-in on the sample posts, once for this JVM. */
    public static synchronized void startMediaResolver() throws Exception {
        // A resolver that is already listening, even one not started by this JVM, is reused
        // instead of being started twice on the port.
        if (resolver != null || isListening()) {
            return;
        }
        // The resolver runs under the same JDK's java launcher, as a single-file source program.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        resolver = new ProcessBuilder(java, "stubs/media-resolver/MediaResolver.java",
                "stubs/media-resolver/posts", String.valueOf(RESOLVER_PORT)).inheritIO().start();
        // The resolver lives until the test JVM exits, so every test class shares it.
        Runtime.getRuntime().addShutdownHook(new Thread(resolver::destroy));
        // The resolver gets up to 30 seconds to start; if the process exits first, the start fails
        // at once.
        long end = System.currentTimeMillis() + 30000;
        while (!isListening()) {
            if (System.currentTimeMillis() > end || !resolver.isAlive()) {
                throw new IllegalStateException("media resolver did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean isListening() {
        // A successful connect is the only readiness check, and the socket is closed right away.
        try (Socket ignored = new Socket("127.0.0.1", RESOLVER_PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** External storage at the device's path, with an empty default download folder. */
    public static void useDeviceStorage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(STORAGE));
        File folder = new File(STORAGE, "InstaSaver");
        // listFiles returns null while the folder does not exist yet, e.g. on the first run.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Files.delete throws on a non-empty subfolder, so the folder is expected to hold
                // only files.
                Files.delete(file.toPath());
            }
        }
        folder.mkdirs();
    }

    /**
     * A device where the app may draw overlays and write to storage, with the stand-in running and
     * an empty download folder.
     */
    public static Application grantedDevice() throws Exception {
        startMediaResolver();
        useDeviceStorage();
        ShadowSettings.setCanDrawOverlays(true);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return application;
    }

    /** Types the link into the Dashboard and loads it, as a person would. */
    public static void loadPost(Activity activity, String link) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.fadd_et_media_url)).setText(link);
        activity.findViewById(R.id.fadd_iv_load_media).performClick();
        View content = activity.findViewById(R.id.fadd_ll_content);
        waitFor(() -> content.getVisibility() == View.VISIBLE);
    }

    /** Runs main-thread work, including answers posted from background threads, until done. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The looper is idled once before the first check, so posted work runs even when the
        // condition already holds.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Background threads need real time to answer; each idle then runs what they posted to
            // the main thread.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Builds and starts the next service the app asked for, as Android would. */
    public static <T extends Service> T startNextService(Class<T> serviceClass) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(application).getNextStartedService();
        // Skips other services' intents, e.g. the ads library's billing bind without a component.
        while (intent != null && (intent.getComponent() == null
                || !serviceClass.getName().equals(intent.getComponent().getClassName()))) {
            // Intents skipped here are consumed and cannot be read again.
            intent = shadowOf(application).getNextStartedService();
        }
        if (intent == null) {
            throw new AssertionError(serviceClass.getSimpleName() + " was not started");
        }
        // The service is started once, with start id 1 and no flags.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
    }

    /**
     * The device's part of each queued download: fetches the file into its destination (when
     * successful), sets the status and broadcasts the completion.
     */
    public static void finishDownloads(boolean successful) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // The shadow numbers requests from 0 in queue order, so the loop index is the download id.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            // Only requests still at status 0 are finished, so requests a test already set by hand
            // are left alone.
            if (request.getStatus() != 0) {
                continue;
            }
            if (successful) {
                File file = new File(request.getDestination().getPath());
                file.getParentFile().mkdirs();
                // Each file is fetched from the request's URI, which the resolver serves.
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            request.setStatus(successful ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Each completion reaches the app's receiver before the next download is finished.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the batch the app handed to DownloadService: starts the service, does the device's part
     * of its downloads and, as Android does once the service stopped itself, destroys it.
     */
    public static void runDownloadBatch() throws Exception {
        DownloadService service = startNextService(DownloadService.class);
        finishDownloads(true);
        // The service is destroyed only if it stopped itself, as Android would do.
        if (shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
        }
    }

    /**
     * A device with legacy storage (targetSdk 27) accepts any folder under external storage for a
     * public-directory download.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // dirType is taken as a folder under external storage, e.g. "InstaSaver" with
            // "100202.mp4" gives /storage/emulated/0/InstaSaver/100202.mp4.
            setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), dirType), subPath);
            return request;
        }
    }
}
