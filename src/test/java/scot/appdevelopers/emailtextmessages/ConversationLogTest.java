/*
 * Checks, under Robolectric, what the two log screens produce for one conversation read from an
 * in-memory message store: the text log file, the HTML page in the WebView, the toasts and
 * dialogs, the export choices and the options menu. Before each test the store is filled with the
 * same four messages, and it is closed afterwards. A test may add more rows, then Phone.start
 * launches a screen and waits until its background reading has ended. Files are read back from the
 * EmailTextMessages folder on external storage, and the rest is taken from Robolectric's shadows
 * of the toast, dialogs, WebView and started activities.
 */
package scot.appdevelopers.emailtextmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import telephony.MessageStore;
import telephony.Phone;

@RunWith(RobolectricTestRunner.class)
public class ConversationLogTest {
    /**
     * The other party in thread 1; thread 2 uses another number, so a log that mixed threads would
     * show it.
     */
    private static final String NUMBER = "+44 7700 900123";
    private MessageStore store;

    @Before
    public void fillStore() throws Exception {
        store = MessageStore.register();
        // The MMS is added first but dated last, so it gets _id 1, which addFilePart relies on,
        // and the expected numbering shows that entries are sorted by date, not by insertion.
        store.add("1 | mms | in  | " + NUMBER + " | 2024-03-02 10:00:00 | A photo");
        // The markup and the ampersand must stay raw in the text log but be escaped in the HTML
        // page.
        store.add("1 | sms | in  | " + NUMBER + " | 2024-03-01 09:00:00 | Lunch <b>today</b> & tea?");
        // The only message of thread 2, so a thread 1 log holds three messages here.
        store.add("2 | sms | out | +44 7700 900999 | 2024-03-01 09:01:00 | Another thread");
        store.add("1 | sms | out | " + NUMBER + " | 2024-03-01 09:05:00 | Yes");
    }

    @After
    public void closeStore() {
        store.shutdown();
    }

    private static Intent conversation(String thread, String name) {
        return new Intent().putExtra("threadID", thread).putExtra("personName", name);
    }

    /**
     * Always uses the same display name, so every file name it leads to starts with
     * SMS_Log_ann_work; PrintActivity is given the date extras too, and the tests still expect it
     * to log the whole thread.
     */
    private static Intent dateRange(String thread, String from, String to) {
        return conversation(thread, "Ann (Work)").putExtra("DateFrom", from).putExtra("DateTo", to);
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(logFile(name).toPath()));
    }

    private static File logFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "EmailTextMessages/" + name);
    }

    @Test
    public void wholeConversationIsLoggedAndShown() throws Exception {
        // The display name gives the file name: lowercased, the parentheses dropped and the space
        // turned into an underscore, so it becomes SMS_Log_ann_work.txt.
        PrintActivity activity = Phone.start(PrintActivity.class, conversation("1", "Ann (Work)"));

        // SMS lines put two spaces after the colon and the MMS line only one; the MMS added first
        // is numbered #3 because it is the latest; and the log ends without a trailing newline.
        assertEquals("""
                ===================
                TEXT MESSAGES LOG
                ANN (WORK)

                Auto-generated with the Email Text Messages app for Android // www.sms-log.example

                ===================

                #1 - Fri 01 Mar 2024 - 9:00:00 AM
                From :  +44 7700 900123

                Lunch <b>today</b> & tea?

                ===================

                #2 - Fri 01 Mar 2024 - 9:05:00 AM
                To :  +44 7700 900123

                Yes

                ===================

                #3 - Sat 02 Mar 2024 - 10:00:00 AM
                From : +44 7700 900123

                A photo

                ===================
                END OF TEXT MESSAGES LOG
                ANN (WORK)
                ===================""", read("SMS_Log_ann_work.txt"));
        String html = read("temp.htm");
        // In the page the same body is HTML-escaped, and line breaks are written as </br>.
        assertTrue(html.contains("From :  +44 7700 900123</i></br></br>Lunch &lt;b&gt;today&lt;/b&gt; &amp; tea?</br></br>"));
        assertTrue(html.endsWith("END OF TEXT MESSAGES LOG</br>ANN (WORK)</b></p><p align=\"left\">===================</p></body></html>"));
        // The WebView shows the HTML copy written to temp.htm in the same folder, loaded as a file
        // URL.
        assertEquals("file:///" + logFile("temp.htm").getAbsolutePath(),
                shadowOf((WebView) activity.findViewById(R.id.myWebView)).getLastLoadedUrl());
        // Three, not four: the thread 2 message is left out.
        assertEquals("3 messages were found in this conversation.", ShadowToast.getTextOfLatestToast());

        // The progress dialog was the only dialog, and the reading's end closed it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Please be patient...", shadowOf((ProgressDialog) progress).getTitle());
        assertFalse(progress.isShowing());

        // A new display name means a new file, so the check below cannot pass on the first run's
        // log.
        addFilePart();
        Phone.start(PrintActivity.class, conversation("1", "Ann"));
        // The file part becomes its own entry, #4, carrying the MMS's time; its words can come
        // only from the file, since the part row has no text.
        assertTrue(read("SMS_Log_ann.txt").contains("#4 - Sat 02 Mar 2024 - 10:00:00 AM\nFrom : +44 7700 900123\n\nKept in a file\n"));
    }

    /** Gives the MMS "A photo" a second text part, which the store keeps in a file. */
    private void addFilePart() throws Exception {
        // The part row names this file in _data and leaves text empty, so the expected words are
        // reachable only by opening the part through the store.
        File part = File.createTempFile("PART_", null);
        Files.write(part.toPath(), "Kept in a file".getBytes());
        ContentValues values = new ContentValues();
        // mid 1 is the _id of the MMS added first in fillStore.
        values.put("mid", 1);
        values.put("ct", "text/plain");
        values.put("_data", part.getPath());
        store.insert(Uri.parse("content://mms/part"), values);
    }

    @Test
    public void trialReadsTwelveMessagesUntilUpgraded() throws Exception {
        // Ten more incoming SMS on a later day, at minutes 10 to 19, take thread 1 to 13 messages.
        for (int minute = 10; minute < 20; minute++) {
            store.add("1 | sms | in | " + NUMBER + " | 2024-03-03 10:" + minute + ":00 | Message " + minute);
        }
        Phone.start(PrintActivity.class, conversation("1", "Ann"));
        // The trial keeps the oldest twelve: the first three messages plus minutes 10 to 18, so
        // #12 is the 10:18 message and minute 19 is dropped.
        assertTrue(read("SMS_Log_ann.txt").contains("#12 - Sun 03 Mar 2024 - 10:18:00 AM"));
        assertFalse(read("SMS_Log_ann.txt").contains("Message 19"));
        assertEquals("Trial Mode is limited to 12 messages, upgrade to export full conversations.",
                ShadowToast.getTextOfLatestToast());

        // commit writes the flag synchronously, so the next start already reads it; Upgraded set
        // to 1 in PrintActivity.PREFS_NAME lifts the limit.
        RuntimeEnvironment.getApplication().getSharedPreferences(PrintActivity.PREFS_NAME, 0)
                .edit().putInt("Upgraded", 1).commit();
        Phone.start(PrintActivity.class, conversation("1", "Ann"));
        assertTrue(read("SMS_Log_ann.txt").contains("#13 - Sun 03 Mar 2024 - 10:19:00 AM"));
        assertEquals("13 messages were found in this conversation.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dateRangeLogsOnlyMessagesWithinIt() throws Exception {
        // Three messages around the range's edges: the last second of its final day (inside), the
        // first second after it (outside) and the last second before its first day (outside).
        store.add("1 | mms | out | " + NUMBER + " | 2024-03-31 23:59:59 | Last second of March");
        store.add("1 | sms | in  | " + NUMBER + " | 2024-04-01 00:00:00 | April already");
        store.add("1 | mms | in  | " + NUMBER + " | 2024-02-29 23:59:59 | Leap day");
        // The message on the end bound's very second is kept and the one a second later is not;
        // the two SMS of the first day fall before the start.
        Phone.start(PrintAdvActivity.class, dateRange("1", "02 Mar 2024 00:00:00", "31 Mar 2024 23:59:59"));

        // The file name adds each bound's day, month and year, lowercased, after the display name.
        String log = read("SMS_Log_ann_work_02mar2024_31mar2024.txt");
        // The range line has two spaces before "to" and a trailing space.
        assertTrue(log.startsWith("===================\nTEXT MESSAGES LOG\nANN (WORK)\n02 Mar 2024  to 31 Mar 2024 \n"));
        assertTrue(log.contains("#1 - Sat 02 Mar 2024 - 10:00:00 AM\nFrom : +44 7700 900123\n\nA photo\n"));
        assertTrue(log.contains("#2 - Sun 31 Mar 2024 - 11:59:59 PM\nTo : +44 7700 900123\n\nLast second of March\n"));
        // Numbering counts only the messages in range, so there is no third entry.
        assertFalse(log.contains("#3"));
        assertTrue(read("temp.htm").contains("02 Mar 2024  to 31 Mar 2024 </b></p>"));
        assertEquals("2 messages were found within your dates.", ShadowToast.getTextOfLatestToast());

        Phone.start(PrintAdvActivity.class, dateRange("1", "01 Jan 2024 00:00:00", "31 Jan 2024 23:59:59"));
        assertEquals("No messages were found for this date range.", ShadowToast.getTextOfLatestToast());

        addFilePart();
        // A one-day range holding just the MMS now gives two entries, the photo text and the file
        // part, both at the MMS's time.
        Phone.start(PrintAdvActivity.class, dateRange("1", "02 Mar 2024 00:00:00", "02 Mar 2024 23:59:59"));
        assertTrue(read("SMS_Log_ann_work_02mar2024_02mar2024.txt").contains("#2 - Sat 02 Mar 2024 - 10:00:00 AM\nFrom : +44 7700 900123\n\nKept in a file\n"));
    }

    @Test
    public void onlyIncomingMessagesShowTheNoOutgoingDialog() throws Exception {
        // An incoming MMS from an address that holds "To" is still incoming.
        store.add("3 | mms | in | Tom@example.com | 2024-03-05 14:00:00 | Parcel delivered");
        // Both screens must show this dialog for a thread that has no outgoing message.
        for (Class<? extends Activity> screen : new Class[] { PrintActivity.class, PrintAdvActivity.class }) {
            Phone.start(screen, dateRange("3", "01 Mar 2024 00:00:00", "31 Mar 2024 23:59:59"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("No Outgoing SMS Messages", Phone.title(dialog));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // The button's dismissal is posted to the main looper, which has to be idled before
            // isShowing turns false.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // A conversation with an outgoing message, in range or in all, gets no such dialog.
        Phone.start(PrintAdvActivity.class, dateRange("1", "01 Mar 2024 00:00:00", "31 Mar 2024 23:59:59"));
        // No alert followed the progress dialog, so the latest dialog is still that progress
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void exportOptionsSendTheTextLog() throws Exception {
        for (Class<? extends Activity> screen : new Class[] { PrintActivity.class, PrintAdvActivity.class }) {
            Activity activity = Phone.start(screen, dateRange("1", "01 Mar 2024 00:00:00", "31 Mar 2024 23:59:59"));
            String log = read(activity instanceof PrintActivity ? "SMS_Log_ann_work.txt" : "SMS_Log_ann_work_01mar2024_31mar2024.txt");

            // Option 0 shares the text log as an attachment: a chooser around an ACTION_SEND whose
            // stream reads back exactly the file's contents, with read permission granted to the
            // receiver.
            Intent attachment = export(activity, 0).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, attachment.getAction());
            Uri stream = attachment.getParcelableExtra(Intent.EXTRA_STREAM);
            try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
                assertEquals(log, new String(in.readAllBytes()));
            }
            assertTrue((attachment.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // Option 1 puts the log in the message body instead, with every newline turned into
            // CRLF and one more CRLF at the end.
            String text = log.replace("\n", "\r\n") + "\r\n";
            Intent email = export(activity, 1).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(text, email.getStringExtra(Intent.EXTRA_TEXT));

            // Option 2's chooser carries the same stream URI under its own title.
            Intent cloud = export(activity, 2);
            assertEquals("Export file to : ", cloud.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(attachment.getParcelableExtra(Intent.EXTRA_STREAM),
                    cloud.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

            // Option 3 leads to no started activity.
            assertNull(export(activity, 3));
        }
    }

    /** Picks an export option, and returns the chooser that it started, or null. */
    private static Intent export(Activity activity, int option) {
        // Every touchable button labelled Export is clicked; the last dialog shown must then be
        // the export list.
        for (android.view.View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && "Export".contentEquals(((Button) view).getText())) {
                view.performClick();
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Export Options", Phone.title(dialog));
        shadowOf(dialog.getListView()).performItemClick(option);
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // choice started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void optionsMenuOpensPagesStoresAndSharing() throws Exception {
        for (Class<? extends Activity> screen : new Class[] { PrintActivity.class, PrintAdvActivity.class }) {
            Activity activity = Phone.start(screen, dateRange("1", "01 Mar 2024 00:00:00", "31 Mar 2024 23:59:59"));
            // The two screens point to different web sites but share the other menu targets.
            String site = activity instanceof PrintActivity ? "http://www.sms-log.example" : "http://www.sms-archive.example";
            assertEquals(site + "/userguide.aspx", menu(activity, R.id.action_userguide).getDataString());
            assertEquals(site + "/index.aspx", menu(activity, R.id.action_website).getDataString());
            assertEquals("market://search?q=pub:Example+Publisher", menu(activity, R.id.action_apps).getDataString());
            assertEquals("market://details?id=scot.appdevelopers.emailtextmessages", menu(activity, R.id.action_review).getDataString());
            assertTrue(menu(activity, R.id.action_facebook).getDataString().startsWith("fb://page/"));
            assertEquals("twitter://user?screen_name=examplepublisher", menu(activity, R.id.action_twitter).getDataString());
            // The share item wraps its ACTION_SEND in a chooser, whose EXTRA_INTENT carries the
            // text.
            Intent share = menu(activity, R.id.action_share).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("I'm using the Email Text Messages Android app to print out my SMS text messages. " + site,
                    share.getStringExtra(Intent.EXTRA_TEXT));

            // Without the Facebook or Twitter app, a browser opens their web pages.
            ShadowPackageManager packages = shadowOf(activity.getPackageManager());
            ComponentName browser = new ComponentName("browser", "browser.Browser");
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("http");
            web.addDataScheme("https");
            packages.addActivityIfNotPresent(browser);
            packages.addIntentFilterForActivity(browser, web);
            // With activity checks on, an intent that no registered activity resolves cannot
            // start, so the fb and twitter schemes fail, and the screens are expected to fall back
            // to the http pages that the browser above handles.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertEquals("http://www.facebook.com/examplepublisher", menu(activity, R.id.action_facebook).getDataString());
            assertEquals("https://twitter.com/#!/examplepublisher", menu(activity, R.id.action_twitter).getDataString());
            // Checks go off again because the market links in the next loop pass have no handler
            // and would fail to start.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    private static Intent menu(Activity activity, int item) {
        assertTrue(shadowOf(activity).clickMenuItem(item));
        return shadowOf(activity).getNextStartedActivity();
    }
}
