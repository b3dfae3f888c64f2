/*
 * Launches the dashboard with a post link already on the clipboard, then draws the whole window
 * into a bitmap and prints every text a user could see, followed by the texts of a dialog if one
 * is showing. The order of steps matters: the resolver and storage are set up before launch, the
 * content view has to become visible, and a fixed sleep followed by one more waitFor lets later
 * work settle before the screen is drawn. printTexts walks the view tree depth-first and skips
 * whole subtrees that are not visible.
 */
package com.daldabex.instasaver;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host (Robolectric) as Android would launch it, with the
 * media-resolver stand-in beside it, saves the screen to target/start.png and prints the texts
 * shown. Not a test: surefire's name patterns skip it; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        DeviceHost.startMediaResolver();
        DeviceHost.useDeviceStorage();
        // A post link copied in another app: the Dashboard loads it when it shows.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", DeviceHost.MULTI_ITEM_POST));
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent that a launch from the home screen
        // delivers.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityDashboard activity = Robolectric.buildActivity(ActivityDashboard.class, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        View content = activity.findViewById(R.id.fadd_ll_content);
        DeviceHost.waitFor(() -> content.getVisibility() == View.VISIBLE);
        Thread.sleep(2000);
        DeviceHost.waitFor(() -> true);

        // The bitmap is sized to the decor view, so the whole window is captured; native graphics
        // mode makes draw() produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must exist; the quality
        // argument has no effect for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png; texts shown:");
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog over it:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // getGlobalVisibleRect returns false for a view that its parents or the window clip out
        // entirely, so those texts are left out; empty texts are skipped as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited in drawing-list order, so texts print from the top of the tree
        // down.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
