/*
 * Builds a log of one message conversation limited to a date range, writes it as both an HTML file
 * and a plain-text file on external storage, shows the HTML in a WebView and offers to share the
 * text file. onCreate reads the thread ID, person name and date strings from the intent extras,
 * derives a cleaned file name and calls createHTMLFile to write both headers. It then starts
 * ProcessMessages, whose background step calls getConversations; each row goes to getSMSMessage or
 * getMMSMessage, which keep in-range messages, number them through the shared intMessageCount and
 * append them with updateHTMLFile and updateTXTFile. onPostExecute calls finishHTMLFile to add
 * footers and report counts, then loads the page; the appends only work in this order because each
 * one reopens the files by path and adds to what the previous step left.
 */
package scot.appdevelopers.emailtextmessages;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintJob;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity holding the per-run state: the parsed range bounds, the shared file name and the
 * counters that the SMS and MMS readers update and the finishing step reports.
 */
public class PrintAdvActivity extends AppCompatActivity {

    /**
     * Preferences file that holds the usage counter raised in onCreate.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    private WebView myWebView;
    private ProgressDialog pd;
    /**
     * Range bounds parsed from the intent strings; both ends are compared inclusively against each
     * message time in milliseconds.
     */
    Date datDateFrom;
    Date datDateTo;

    private AbstractCollection<PrintJob> mPrintJobs =
            new ArrayList<PrintJob>();

    /**
     * Conversation thread ID from the intent, appended to the conversations URI in
     * getConversations.
     */
    String threadID = "0";
    String personName = "";
    String strDateFrom;
    String strDateTo;
    /**
     * Base name, without extension, of the text log; createHTMLFile, updateTXTFile, finishHTMLFile
     * and every export option rebuild the same path from it, so it must be set before any of them
     * run.
     */
    String strFilename="";
    /**
     * Running total of kept messages across SMS and MMS; it is raised before each heading is
     * built, so the first message is numbered #1.
     */
    int intMessageCount = 0;
    /**
     * Outgoing and incoming tallies; a zero outgoing tally triggers the notice shown after
     * processing.
     */
    int intOutCount = 0;
    int intInCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Lets a WebView draw the whole document, not only the visible part; it has to be
            // called before any WebView exists, which is why it comes before setContentView
            // inflates the layout.
            WebView.enableSlowWholeDocumentDraw();
        }
        // Get the content view
        setContentView(R.layout.activity_print_adv);

        // Set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only valid after setSupportActionBar, since the support action bar is the toolbar just
        // installed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Stored launch count, 0 on first use.
        int intUsageCounter = settings.getInt("intUsageCounter", 0);

        // Increase the usage counter
        if (intUsageCounter <=3)
        {
            // Raised only while it is 3 or less, so the stored value stops at 4: a stored 3
            // becomes 4, and a stored 4 fails the test and is left unchanged.
            intUsageCounter = intUsageCounter + 1;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("intUsageCounter", intUsageCounter);

            // Commit the changes
            editor.commit();
        }

        // Extract info from the intent
        Bundle bundle = this.getIntent().getExtras();
        // The date strings must use the "dd MMM yyyy HH:mm:ss" pattern parsed below; they are also
        // reused as display text in headers and the file name.
        threadID = bundle.getString("threadID");
        personName = bundle.getString("personName");
        strDateFrom = bundle.getString("DateFrom");
        strDateTo = bundle.getString("DateTo");

        // Get the import dates
        try{
            // Parsed with the device locale, so the month abbreviation must be in that locale's
            // form; a ParseException is swallowed and leaves the field without a value.
            datDateFrom = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).parse(strDateFrom);
        }catch (ParseException e) {
        }
        try{
            datDateTo = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault()).parse(strDateTo);
        }catch (ParseException e) {
        }

        // Create the filename
        strFilename = personName + "_" + strDateFrom.replace("00:00:00","") + "_" + strDateTo.replace("23:59:59","");
        // The raw name built above drops the midnight start time and the end-of-day time, so a
        // whole-day range keeps only its day text; spaces are then removed and everything is
        // lowercased.
        strFilename = strFilename.replace(" ","").toLowerCase();
        strFilename = strFilename.replace("'","");
        // An opening bracket becomes a separator and a closing one is dropped, so a name written
        // as "jo (work)" ends up as "jo_work" once the space is removed.
        strFilename = strFilename.replace("(","_");
        strFilename = strFilename.replace(")","");
        strFilename = strFilename.replace("+","");
        // Strips the characters / \ : * ? " < > | so the result is usable as a single file name.
        strFilename = strFilename.replaceAll("[/\\\\:*?\"<>|]","");
        strFilename = "SMS_Log_" + strFilename;
        // The prefix and bracket replacement can leave runs of underscores; "___" is collapsed
        // first and "__" after, so a doubled separator such as "_(" turned into "__" becomes one
        // "_".
        strFilename = strFilename.replace("___","_");
        strFilename = strFilename.replace("__","_");

        // If there is no EmailTextMessages folder, create it
        File myFile = new File(Environment.getExternalStorageDirectory() + "/EmailTextMessages");
        // Makes sure the folder exists before createHTMLFile opens files in it; the result is
        // ignored because an existing folder is fine.
        myFile.mkdirs();

        // Create the initial files
        createHTMLFile();

        // Async class to check conversation and generate files
        ProcessMessages task = new ProcessMessages();
        // execute runs onPreExecute on the UI thread, then doInBackground on a worker thread;
        // doInBackground never reads the "NONE" argument.
        task.execute(new String[]{"NONE"});

    }

    // Create the initial HTML file
    void createHTMLFile()
    {
        // Create an HTML view of the text messages
        try {
            // The HTML file has a fixed name, so each run replaces the previous run's page.
            File myFile = new File(Environment.getExternalStorageDirectory() + "/EmailTextMessages/temp.htm");
            myFile.createNewFile();
            // Opened without append, so any earlier content is truncated and the file starts with
            // this header.
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            // Names and date text are HTML-escaped; the body and html tags opened here are closed
            // only by the footer in finishHTMLFile.
            myOutWriter.write("<html><body><p align=\"left\"><b>TEXT MESSAGES LOG</br>" + escapeHtml(personName.toUpperCase()) + "</b></p><p align=\"left\">" + escapeHtml(strDateFrom.replace("00:00:00","")) + " to " + escapeHtml(strDateTo.replace("23:59:59","")) + "</b></p><p align=\"left\">===================</p><p align=\"left\">Auto-generated with the Email Text Messages app for Android // <a href=\"http://www.sms-archive.example\">www.sms-archive.example</a>.</p>");
            myOutWriter.close();
            fOut.close();

            // Create a text view of the text messages
            File mytxtFile = new File(Environment.getExternalStorageDirectory() + "/EmailTextMessages/" + strFilename + ".txt");
            mytxtFile.createNewFile();
            FileOutputStream ftxtOut = new FileOutputStream(mytxtFile);
            OutputStreamWriter mytxtOutWriter = new OutputStreamWriter(ftxtOut);
            // The text header uses the same fields as the HTML header, without escaping.
            mytxtOutWriter.write("===================" + "\n" + "TEXT MESSAGES LOG" + "\n" + personName.toUpperCase() + "\n" + strDateFrom.replace("00:00:00","") + " to " + strDateTo.replace("23:59:59","") + "\n\nAuto-generated with the Email Text Messages app for Android // www.sms-archive.example\n\n===================\n");
            mytxtOutWriter.close();
            ftxtOut.close();
        }
        catch (Exception e) { }

    }

    // Encode plain text for inclusion in the HTML file
    private static String escapeHtml(String value)
    {
        // String.valueOf turns null into the text "null", so htmlEncode always gets a non-null
        // string.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    // Update the HTML file with messages
    void updateHTMLFile(String date, String info)
    {
        File htmlFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EmailTextMessages/temp.htm");
        htmlFile.mkdirs();

        try {
            // The date argument opens a paragraph with a bold heading, and info is the
            // already-escaped body; this line adds the separator and closes the paragraph.
            String strMessage = date + "</br>" + info + "===================</p>";

            // The second argument opens in append mode, so entries pile up after the header in
            // call order; getBytes uses the platform default charset.
            FileOutputStream outputStream = new FileOutputStream(htmlFile, true);
            outputStream.write(strMessage.getBytes());
            outputStream.close();
        }
        catch (Exception e) { }
    }

    // Update the TXT file with messages
    void updateTXTFile(String date, String info)
    {
        File txtFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EmailTextMessages/" + strFilename + ".txt");

        try {
            // Same layout as the HTML entry, with newlines in place of tags; the caller's dateTXT
            // already begins with a blank line.
            String strMessage = date + "\n" + info + "===================\n";

            FileOutputStream outputStream = new FileOutputStream(txtFile, true);
            outputStream.write(strMessage.getBytes());
            outputStream.close();
        }
        catch (Exception e) { }
    }

    // We're finished with both files so put the footer on them
    void finishHTMLFile()
    {
        // Update HTML File
        File htmlFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EmailTextMessages/temp.htm");
        // Appending this footer closes the body and html elements that the header left open, so it
        // must be the last write to the file.
        try {
            FileOutputStream outputStream = new FileOutputStream(htmlFile, true);
            String strFooter = "<p align=\"left\"><b>END OF TEXT MESSAGES LOG</br>" + escapeHtml(personName.toUpperCase()) + "</b></p><p align=\"left\">===================</p></body></html>";
            outputStream.write(strFooter.getBytes());
            outputStream.close();
        }
        catch (Exception e) { }

        // Update TXT File
        File txtFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EmailTextMessages/" + strFilename + ".txt");
        // Text footer; it has no trailing newline, so it is the final line of the file.
        try {
            FileOutputStream outputtxtStream = new FileOutputStream(txtFile, true);
            String strtxtFooter = "END OF TEXT MESSAGES LOG" + "\n" + personName.toUpperCase() + "\n===================";
            outputtxtStream.write(strtxtFooter.getBytes());
            outputtxtStream.close();
        }
        catch (Exception e) { }

        // If nothing has been found then inform the user here
        if (intMessageCount == 0)
        {
            Toast.makeText(this, "No messages were found for this date range.", Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, intMessageCount + " messages were found within your dates.", Toast.LENGTH_LONG).show();
        }
    }

    // Extract messages from the MMS / SMS inbox
    void getConversations()
    {
        ContentResolver contentResolver = getContentResolver();
        // Only the row ID and the content-type column are needed to route each row.
        final String[] projection = new String[] { "_id", "ct_t" };
        // Lists every message in one thread, mixing SMS and MMS rows.
        Uri uri = Uri.parse("content://mms-sms/conversations/" + threadID);
        Cursor query = contentResolver.query(uri, projection, null, null, null);

        // An empty cursor means nothing is appended, and the finishing step then reports that no
        // messages were found.
        if (query.moveToFirst()) {
            do {

                // MMS rows carry a multipart content type; SMS rows do not, and a null value fails
                // both equalsIgnoreCase checks and goes to the SMS branch.
                String contentType = query.getString(query.getColumnIndex("ct_t"));

                // Get the message ID
                String strMessageID = query.getString(query.getColumnIndex("_id"));

                // A multipart content type means we have a MMS
                if ("application/vnd.wap.multipart.related".equalsIgnoreCase(contentType) || "application/vnd.wap.multipart.mixed".equalsIgnoreCase(contentType))
                {
                    // We have a MMS so get the message
                    getMMSMessage(strMessageID);
                }

                // We have a SMS
                else
                {
                    // The thread list gives only the ID, so the full SMS row is looked up
                    // separately.
                    getSMSMessage(strMessageID);
                }
            } while (query.moveToNext());
        }
        query.close();
    }

    // Get an SMS message
    void getSMSMessage(String strMessageID)
    {
        ContentResolver contentResolver = getContentResolver();
        // The ID is concatenated straight into the selection, so at most the one matching row is
        // expected back.
        Uri uri =  Uri.parse("content://sms/?simple=true");

        // Create message
        String selection = "_id=" + strMessageID;
        Cursor cursor = contentResolver.query(uri, null, selection, null, null);

        if (cursor.moveToFirst()) {
            do {
                // Date
                String date = cursor.getString(cursor.getColumnIndex("date"));

                // Sender
                String address = cursor.getString(cursor.getColumnIndex("address"));

                // Message Body
                String body = cursor.getString(cursor.getColumnIndex("body"));

                // Inbox/Sent
                String type = cursor.getString(cursor.getColumnIndex("type"));

                // Get the timestamp of the message from the cursor
                long milliSeconds = cursor.getLong(cursor.getColumnIndex("date"));
                // Formatter for the heading; the pattern gives, for example, a weekday, day,
                // month, year and a 12-hour time with AM/PM.
                SimpleDateFormat formatter = new SimpleDateFormat("EEE dd MMM yyyy - h:mm:ss a");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(milliSeconds);

                // Text file versions of the date and type
                String dateTXT = "";
                // Stay empty unless the type is "1" or "2", since only those two branches fill
                // them.
                String typeTXT = "";

                // If a message falls between the dates then add it to the files
                if ( (milliSeconds >= datDateFrom.getTime()) && (milliSeconds <= datDateTo.getTime()) )
                {
                    // Numbered across SMS and MMS alike, so the # values follow the order of the
                    // thread cursor rather than the message type.
                    intMessageCount++;

                    // Inbox
                    if (type.equals("1")) {
                        // Type "1" is labelled From and counted as incoming, type "2" below as To
                        // and outgoing; only these two values get a numbered heading and a tally.
                        date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + formatter.format(calendar.getTime()) + "</b>";
                        dateTXT = "\n#" + intMessageCount + " - " + formatter.format(calendar.getTime());
                        type = "<i>From : ";
                        typeTXT = "From : ";
                        intInCount = intInCount + 1;
                    }
                    else if (type.equals("2")) {
                        date = "<p style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + formatter.format(calendar.getTime()) + "</b>";
                        dateTXT = "\n#" + intMessageCount + " - " + formatter.format(calendar.getTime());
                        type = "<i>To : ";
                        typeTXT = "To : ";
                        intOutCount = intOutCount + 1;
                    }

                    // Update HTML File
                    String strTemp = type + " " + escapeHtml(address) + "</i></br></br>" + escapeHtml(body) + "</br></br>";
                    String strTempTXT = typeTXT + " " + address + "\n\n" + body + "\n\n";
                    updateHTMLFile(date, strTemp);
                    updateTXTFile(dateTXT, strTempTXT);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    // Get MMS message
    void getMMSMessage(String strMessageID)
    {
        ContentResolver contentResolver = getContentResolver();

        // Find the body text for this message
        String selectionPart = "mid=" + strMessageID;
        // Reads every part belonging to this MMS; each text/plain part becomes its own numbered
        // entry, and other parts such as images are passed over.
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = contentResolver.query(uri, null, selectionPart, null, null);
        String data = null;
        String body;
        if (cursor.moveToFirst()) {
            do {
                // Part ID, needed to open the part's stream when the text lives in a file.
                String partId = cursor.getString(cursor.getColumnIndex("_id"));
                String typeCT = cursor.getString(cursor.getColumnIndex("ct"));
                if ("text/plain".equals(typeCT)) {
                    // A non-null _data means the text is stored in a file; when it is null the
                    // text sits in the part's own text column, which the else branch reads.
                    data = cursor.getString(cursor.getColumnIndex("_data"));

                    long messageDate;
                    String date;
                    String dateTXT;

                    // The part has data
                    if (data != null) {

                            // The date comes from the parent MMS row, so every text part of one
                            // message shares the same timestamp.
                            messageDate = getMMSDate(strMessageID);

                        // If a message falls between the dates then pull back the message
                        if ( (messageDate >= datDateFrom.getTime()) && (messageDate <= datDateTo.getTime()) )
                        {
                            intMessageCount++;

                            // Get the MMS phone number
                            String sender = getMMSNumber(strMessageID);

                            // Get the MMS date
                            String publicDate = DateFormat.format("EEE dd MMM yyyy - h:mm:ss a", new Date(messageDate)).toString();

                            // In or out
                            if (sender.startsWith("To : ")) {
                                // Both branches build the same heading and differ only in which
                                // tally they raise, based on the label prefix.
                                date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + publicDate + "</b>";
                                dateTXT = "\n#" + intMessageCount + " - " + publicDate;
                                intOutCount = intOutCount + 1;
                            }
                            else
                            {
                                date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + publicDate + "</b>";
                                dateTXT = "\n#" + intMessageCount + " - " + publicDate;
                                intInCount = intInCount + 1;
                            }

                            // The part's text is in the file that data names, read through the part's URI
                            data = getMmsText(partId);

                            // Update the HTML file
                            String strTemp = escapeHtml(sender) +  "</br></br>" + escapeHtml(data) + "</br></br>";
                            // Unlike the SMS path, the From or To label is already in sender, so
                            // no separate type text is added.
                            String strTempTXT = sender + "\n\n" + data + "\n\n";
                            updateHTMLFile(date, strTemp);
                            updateTXTFile(dateTXT,strTempTXT);
                        }

                    } else {

                            // We have a text message
                            messageDate = getMMSDate(strMessageID);

                            // If a message falls between the dates then pull back the message
                        if ( (messageDate >= datDateFrom.getTime()) && (messageDate <= datDateTo.getTime()) )
                        {
                            intMessageCount++;

                            // Get the MMS phone number
                            String sender = getMMSNumber(strMessageID);

                            // Get the MMS date
                            String publicDate = DateFormat.format("EEE dd MMM yyyy - h:mm:ss a", new Date(messageDate)).toString();

                            // In or out
                            if (sender.startsWith("To : ")) {
                                date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + publicDate + "</b>";
                                dateTXT = "\n#" + intMessageCount + " - " + publicDate;
                                intOutCount = intOutCount + 1;
                            }
                            else
                            {
                                date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + publicDate + "</b>";
                                dateTXT = "\n#" + intMessageCount + " - " + publicDate;
                                intInCount = intInCount + 1;
                            }

                            // Get the message text
                            body = cursor.getString(cursor.getColumnIndex("text"));

                            // Update the HTML file
                            String strTemp = escapeHtml(sender) +  "</br></br>" + escapeHtml(body) + "</br></br>";
                            String strTempTXT =  sender+  "\n\n" + body + "\n\n";
                            updateHTMLFile(date, strTemp);
                            updateTXTFile(dateTXT,strTempTXT);
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        // Closed after the loop, so every part row has been processed first.
        cursor.close();

    }

    // Create a photo from MMS
    private Bitmap getMmsImage(String _id) {
        // The same part URI scheme serves both image and text parts.
        Uri partURI = Uri.parse("content://mms/part/" + _id);
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = getContentResolver().openInputStream(partURI);
            // decodeStream returns null for data it cannot decode, and the null check then skips
            // scaling and returns null.
            bitmap = BitmapFactory.decodeStream(is);
            if(bitmap!=null)
            bitmap = Bitmap.createScaledBitmap(bitmap,bitmap.getWidth()/2,bitmap.getHeight()/2,false);
        } catch (IOException e) {}
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        return bitmap;
    }

    // Read the text of an MMS part kept in a file
    private String getMmsText(String _id) {
        Uri partURI = Uri.parse("content://mms/part/" + _id);
        InputStream is = null;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            is = getContentResolver().openInputStream(partURI);
            // Copies the stream in 1024-byte chunks until read returns -1, so text of any length
            // is collected.
            byte[] buffer = new byte[1024];
            for (int n; (n = is.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
        } catch (IOException e) {}
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        // MMS text parts are stored as UTF-8
        return new String(text.toByteArray(), Charset.forName("UTF-8"));
    }

    // Get MMS sender number
    private String getMMSNumber(String id) {
        // Stays empty until an address is accepted, which lets the loop keep only the first one.
        String add = "";
        String[] columns = { "address", "contact_id", "charset", "type" };

        Uri.Builder builder = Uri.parse("content://mms").buildUpon();

        builder.appendPath(id).appendPath("addr");

        // Restricts rows to address types 137 and 151, the two cases the label logic below tells
        // apart.
        Cursor query = getContentResolver().query(builder.build(), columns, "type=137 or type=151", null, null);

        if (query.moveToFirst()) {
            do {
                String sAddress = query.getString(query.getColumnIndex("address"));

                String sType = query.getString(query.getColumnIndex("type"));

                // The first row with a real address wins, in the provider's row order;
                // "insert-address-token" rows are passed over so the next row can supply the
                // address.
                if (add.equals("") && !sAddress.equals("insert-address-token")) {
                    // 137 is the sender, 151 a recipient
                    if (sType.equals("137")) {
                        add = "From : " + sAddress;
                    } else {
                        add = "To : " + sAddress;
                    }
                }
            } while (query.moveToNext());
        }
        query.close();
        return add;
    }

    // Find out the date of a message
    private long getMMSDate(String strMessageID) {
        // Stays 0 when the message row is missing, which falls outside any range that starts after
        // the epoch, so such a message is skipped.
        long milliSeconds = 0;
        String[] columns = { "date" };

        Uri.Builder builder = Uri.parse("content://mms").buildUpon();

        builder.appendPath(strMessageID);

        Cursor query = getContentResolver().query(builder.build(), columns, null, null, null);

        if (query.moveToFirst()) {

            do {

                // The MMS date column holds seconds, so it is scaled to milliseconds to match the
                // SMS timestamps and the range bounds; 1,500,000,000 seconds becomes
                // 1,500,000,000,000 ms.
                milliSeconds = query.getLong(query.getColumnIndex("date")) * 1000L;

            } while (query.moveToNext());

        }

        query.close();
        return milliSeconds;
    }

    // Function to open the email client with message
    public void btnPrintPDF(View v){

        // Builds the export menu; choosing an item dismisses the list and runs the matching case
        // below.
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle("Export Options");
        builder.setItems(new CharSequence[]
                        {"Email as Attachment", "Email as Text", "Share/Send to Cloud Storage", "Cancel"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the number of the item in the list array for onclicklistner
                        switch (which) {
                            // The list index picks the action: 0 attaches the text file, 1 sends
                            // its content as message text, 2 attaches it under another chooser
                            // title, and 3 (Cancel) matches no case, so the dialog just closes.
                            case 0:

                                //Send as attachment
                                final Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, "Text Message Log Attached");
                                // The log that createHTMLFile wrote, shared through the app's FileProvider
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The file is passed as a content URI from the app's FileProvider,
                                // using the package name plus ".fileprovider" as authority; the
                                // read-grant flag set above lets the receiving app open it.
                                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(PrintAdvActivity.this, getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory(), "EmailTextMessages/" + strFilename + ".txt")));
                                startActivity(Intent.createChooser(i, "Send attachment to : "));

                                break;

                            case 1:

                                //get the filename
                                File sdcard = Environment.getExternalStorageDirectory();

                                //Get the text file
                                File file = new File(sdcard,"EmailTextMessages/" + strFilename + ".txt");

                                //Read text from file
                                StringBuilder text = new StringBuilder();

                                try {
                                    // Reads the text file line by line; readLine strips line
                                    // endings, so each line is rebuilt with a '\n'.
                                    BufferedReader br = new BufferedReader(new FileReader(file));
                                    String line;

                                    while ((line = br.readLine()) != null) {
                                        text.append(line);
                                        text.append('\n');
                                    }

                                    // A read error leaves whatever text was gathered, possibly
                                    // none, and sharing still goes ahead.
                                    br.close();
                                }
                                catch (IOException e) {
                                    //Intentionally blank
                                }


                                //Format ready for sharing
                                String strMessages2 = text.toString().replace("\n","\r\n");

                                //Share with a chosen app
                                final Intent shareintent = new Intent();
                                shareintent.setAction(Intent.ACTION_SEND);
                                shareintent.setType("text/plain");
                                shareintent.putExtra(Intent.EXTRA_SUBJECT, "Text Message Log");
                                shareintent.putExtra(Intent.EXTRA_TEXT, strMessages2);
                                startActivity(Intent.createChooser(shareintent, "Export text with : "));

                                break;
                            case 2:

                                //Send as attachment
                                final Intent s = new Intent(Intent.ACTION_SEND);
                                s.setType("text/plain");
                                s.putExtra(Intent.EXTRA_SUBJECT, "Text Message Log Attached");
                                s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Same attachment as case 0; only the chooser title differs.
                                s.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(PrintAdvActivity.this, getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory(), "EmailTextMessages/" + strFilename + ".txt")));
                                startActivity(Intent.createChooser(s, "Export file to : "));

                                break;

                        }

                    }
                });
        builder.create().show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Assume the item is handled at start
        boolean result = true;

        String strAppName = getString(R.string.app_name);
        // Resource text that decides which store link the apps and review items open; any value
        // other than "Google" takes the other store's link.
        String strAppStore= getString(R.string.app_store);

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_userguide)
        {
            Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sms-archive.example/userguide.aspx"));
            startActivity(webintent);
        }
        else if (id == R.id.action_website)
        {
            Intent webintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sms-archive.example/index.aspx"));
            startActivity(webintent);
        }
        else if (id == R.id.action_apps)
        {
            if (strAppStore.equals("Google"))
            {
                Intent appsintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Publisher"));
                startActivity(appsintent);
            }
            else
            {
                Intent appsintent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=YOUR_ASIN&showAll=1"));
                startActivity(appsintent);
            }
        }
        else if (id == R.id.action_review)
        {
            if (strAppStore.equals("Google"))
            {
                Intent reviewintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(reviewintent);
            }
            else
            {
                Intent reviewintent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName()));
                startActivity(reviewintent);
            }
        }
        else if (id == R.id.action_facebook)
        {
            try
            {
                // startActivity throws when no installed app handles this scheme, and the catch
                // falls back to opening the web page instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID"));
                startActivity(intent);
            }
            catch(Exception e)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepublisher"));
                startActivity(intent);
            }
        }
        else if (id == R.id.action_twitter)
        {
            // Same fallback pattern: try the app scheme first, then the web address.
            try{
                // get the Twitter app if possible
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=examplepublisher"));
                startActivity(intent);

            }
            catch ( Exception e ) {
                // no Twitter app, revert to browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/examplepublisher"));
                startActivity(intent);

            }
        }
        else if (id == R.id.action_share)
        {
            final Intent shareintent = new Intent();
            shareintent.setAction(Intent.ACTION_SEND);
            shareintent.setType("text/plain");
            shareintent.putExtra(Intent.EXTRA_TEXT, "I'm using the " + strAppName + " Android app to print out my SMS text messages. http://www.sms-archive.example");
            startActivity(Intent.createChooser(shareintent, "Share"));
        }
        else
        {
            // Items not listed, including Home/Up, go to the superclass, and its result is
            // returned.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    //Process messages in the background
    private class ProcessMessages extends AsyncTask<String, Void, String> {

        /**
         * Runs on the UI thread before the background work; the dialog cannot be dismissed by the
         * user and is only closed in onPostExecute.
         */
        @Override
        protected void onPreExecute() {

            //Show a please wait dialog in the main thread
            pd = new ProgressDialog(PrintAdvActivity.this);

            pd.setTitle("Please be patient...");
            pd.setMessage("Reading messages.");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();

        }

        /**
         * Runs off the UI thread, so all provider queries and file appends happen here; the
         * dialogs and WebView are only touched in onPostExecute.
         */
        @Override
        protected String doInBackground(String... emailinfo) {

            //Get the conversation
            getConversations();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            // Nothing is returned, so onPostExecute gets null and ignores it.
            return null;

        }

        /**
         * Runs on the UI thread after all messages are written, which is why the footer and page
         * loading happen here, not earlier.
         */
        @Override
        protected void onPostExecute(String strError2) {

            // Update HTML file with footer and go....
            finishHTMLFile();

            //Load URL into webview
            WebView myWebView = findViewById(R.id.myWebView);

            //Load the HTML file
            File lFile = new File(Environment.getExternalStorageDirectory() + "/EmailTextMessages/" + "temp.htm");
            // Loaded only after finishHTMLFile, so the page shows the completed log with its
            // footer.
            myWebView.loadUrl("file:///" + lFile.getAbsolutePath());

            //Close the waiting window
            if (pd != null) {
                // pd is set in onPreExecute, so it exists on the normal path; the check only
                // guards against a null reference.
                pd.dismiss();
            }

            // Clean up
            System.gc();

            // If no outgoing messages then inform the user
            if (intOutCount == 0)
            {
                // The outgoing tally covers both SMS and MMS, so this notice appears only when
                // neither produced an outgoing message within the range.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PrintAdvActivity.this);

                alertDialogBuilder.setTitle("No Outgoing SMS Messages");
                alertDialogBuilder
                        .setMessage("There are no outgoing SMS messages in this conversation.\n\nThis may be because your are using Advanced/Enhanced Messages which use the newer RCS format rather than SMS format.\n\nThis app cannot read RCS messages at the moment but we will add them as soon as they become available for developers.")
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,int id)
                            {
                                // If this button is clicked, close the dialog
                                dialog.cancel();
                            }
                        });

                // create dialog and show it
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

}
