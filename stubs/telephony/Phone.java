/*
 * Plays the phone's part for the README's start command, under Robolectric: it fills the message
 * store's stand-in from a messages file, starts PrintActivity with threadID and personName, or
 * PrintAdvActivity when DateFrom and DateTo are given too, as the screen that picks a conversation
 * would, waits for the reading to end and prints what the user would see.
 */
package telephony;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import scot.appdevelopers.emailtextmessages.PrintActivity;
import scot.appdevelopers.emailtextmessages.PrintAdvActivity;
import scot.appdevelopers.emailtextmessages.R;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        MessageStore store = MessageStore.register();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages", "stubs/messages.txt")))) {
            store.add(line);
        }
        Intent intent = new Intent()
                .putExtra("threadID", System.getProperty("threadID"))
                .putExtra("personName", System.getProperty("personName"));
        Class<? extends Activity> screen = PrintActivity.class;
        if (System.getProperty("DateFrom") != null) {
            intent.putExtra("DateFrom", System.getProperty("DateFrom")).putExtra("DateTo", System.getProperty("DateTo"));
            screen = PrintAdvActivity.class;
        }
        Activity activity = start(screen, intent);

        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog.isShowing()) {
            System.out.println("Dialog: " + title(dialog));
        }
        WebView webView = activity.findViewById(R.id.myWebView);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        File folder = new File(Environment.getExternalStorageDirectory(), "EmailTextMessages");
        for (File log : folder.listFiles((dir, name) -> name.endsWith(".txt"))) {
            System.out.println("Text log: " + log + "\n" + new String(Files.readAllBytes(log.toPath())));
        }
        store.shutdown();
    }

    /** The title that a support AlertDialog shows. */
    public static CharSequence title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText();
    }

    /** Starts the screen as Android does, and returns it once the reading in the background has ended. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The reading runs on AsyncTask's serial executor, so this marker runs once it has ended.
        CountDownLatch read = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        read.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
