/*
 * Builds a log of one message thread as an HTML page and a plain-text file, then offers the text
 * file for export. onCreate takes the thread id and contact name from the launching intent,
 * derives the log's file name and writes a header to each file. It then starts ProcessMessages,
 * whose worker thread walks the thread's rows and appends one numbered entry per message to both
 * files. On the UI thread it then appends footers, shows the HTML page in the WebView and warns
 * when no outgoing messages were counted. The file names, the counters and the Upgraded flag are
 * fields shared by all these steps; unless that flag is 1, no further message is read once 12 have
 * been counted.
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
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class PrintActivity extends AppCompatActivity {
	private WebView myWebView;
	private AbstractCollection<PrintJob> mPrintJobs = new ArrayList<PrintJob>();
	/**
	 * Defaults to "0" but is overwritten from the intent extras before any query uses it.
	 */
	String threadID = "0";
	String personName = "";
	/**
	 * Base name of the text log with no extension; it must be set before createHTMLFile, the
	 * append methods or the export intents run, since all build their path from it.
	 */
	String strFilename = "";
	/**
	 * Running count over SMS and MMS entries; it supplies each entry's "#n" heading and is the
	 * value tested against the 12-message trial limit.
	 */
	int intMessageCount = 0;
	/**
	 * Outgoing and incoming tallies; onPostExecute only reads intOutCount, to decide whether to
	 * show the no-outgoing-messages dialog.
	 */
	int intOutCount = 0;
	int intInCount = 0;
	/**
	 * Copied from the "Upgraded" preference; only the value 1 lifts the 12-message limit in
	 * getConversations and changes the closing toast.
	 */
	int intUpgraded = 0;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog pd;

	public static final String PREFS_NAME = "MyPrefsFile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// It has to be called before any WebView is created, which is why it comes before
			// setContentView inflates the layout.
			WebView.enableSlowWholeDocumentDraw();
		}
		setContentView(R.layout.activity_print);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		int intUsageCounter = settings.getInt("intUsageCounter", 0);
		intUpgraded = settings.getInt("Upgraded", 0);
		// The stored counter only grows while it is at most 3 and the upgrade flag is 1, so it
		// settles at 4: a stored 3 becomes 4, and at 4 nothing more is written.
		if (intUsageCounter <= 3 && intUpgraded == 1) {
			intUsageCounter ++;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("intUsageCounter", intUsageCounter);
			// commit writes synchronously on the main thread, unlike apply.
			editor.commit();
		}

		Bundle bundle = getIntent().getExtras(); 
		threadID = bundle.getString("threadID");
		personName = bundle.getString("personName");
		// Example trace for the name "Mum (Mobile)": spaces removed gives "Mum(Mobile)", lowercase
		// gives "mum(mobile)", "(" becomes "_" and ")" is dropped giving "mum_mobile", and the
		// prefix gives "SMS_Log_mum_mobile".
		strFilename = personName.replace(" ", "");
		strFilename = strFilename.toLowerCase();
		strFilename = strFilename.replace("(", "_");
		strFilename = strFilename.replace(")", "");
		strFilename = strFilename.replace("+", "");
		// Strips / \ : * ? " < > | so the name is usable as a file name; a leading "+" on a number
		// was removed on the line above.
		strFilename = strFilename.replaceAll("[/\\\\:*?\"<>|]", "");
		strFilename = "SMS_Log_" + strFilename;
		// Collapses the double underscore made when the name starts with "(": "(Work)" becomes
		// "_work", then "SMS_Log__work", then "SMS_Log_work".
		strFilename = strFilename.replace("__", "_");

		// mkdirs result is ignored; if the folder cannot be made, the writes below fail inside
		// their own try blocks and the failure is swallowed.
		File myFile = new File(Environment.getExternalStorageDirectory() + "/EmailTextMessages");
		myFile.mkdirs();

		// Headers must be written before the task starts, because every later write appends to
		// these files.
		createHTMLFile();

		ProcessMessages task = new ProcessMessages();
		task.execute(new String[] { "NONE" });
	}

	/**
	 * The streams are opened without append, so both files are truncated and each run starts a
	 * fresh log; temp.htm has one fixed name whatever the contact, so each run replaces the
	 * previous page.
	 */
	void createHTMLFile() {
		//Create temp.htm and the text log, each starting with its header
		try {
			File myFile = new File(Environment.getExternalStorageDirectory() + "/EmailTextMessages/temp.htm");
			myFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(myFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			// The HTML header escapes the contact name; the text header below writes it raw.
			myOutWriter.write("<html><body><p align=\"left\"><b>TEXT MESSAGES LOG</br>" + htmlEscape(personName.toUpperCase()) + "</b></p><p align=\"left\">===================</p><p align=\"left\">Auto-generated with the Email Text Messages app for Android // <a href=\"http://www.sms-log.example\">www.sms-log.example</a>.</p>");
			myOutWriter.close();
			fOut.close();
			
			File mytxtFile = new File(Environment.getExternalStorageDirectory() + "/EmailTextMessages/" + strFilename + ".txt");
			mytxtFile.createNewFile();
			FileOutputStream ftxtOut = new FileOutputStream(mytxtFile);
			OutputStreamWriter mytxtOutWriter = new OutputStreamWriter(ftxtOut);
			mytxtOutWriter.write("===================\nTEXT MESSAGES LOG\n" + personName.toUpperCase() + "\n\nAuto-generated with the Email Text Messages app for Android // www.sms-log.example\n\n===================\n");
			mytxtOutWriter.close();
			ftxtOut.close();
		} catch (Exception e) {}
	}

    //Escapes message text for the HTML log
    private static String htmlEscape(String text) {
		// A null value becomes the literal "null", the same thing string concatenation prints for
		// the raw text log, so both logs agree.
		return text == null ? "null" : TextUtils.htmlEncode(text);
    }
    
    /**
     * Appends one entry: date opens a paragraph and the separator at the end of strMessage closes
     * it, so date is expected to start with the "<p" heading built by the message readers.
     */
    void updateHTMLFile(String date, String info) {
		File htmlFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EmailTextMessages/temp.htm");
		try {
			String strMessage = date + "</br>" + info + "===================</p>";
			FileOutputStream outputStream = new FileOutputStream(htmlFile, true);
			// getBytes uses the platform default charset.
			outputStream.write(strMessage.getBytes());
			outputStream.close();
		} catch (Exception e) {}
    }
    
    void updateTXTFile(String date, String info) {
		File txtFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EmailTextMessages/" + strFilename + ".txt");
		try {
			// dateTXT starts with a newline, so each text entry is set off by a blank line from
			// the previous separator.
			String strMessage = date + "\n" + info + "===================\n";
			FileOutputStream outputStream = new FileOutputStream(txtFile, true);
			outputStream.write(strMessage.getBytes());
			outputStream.close();
		} catch (Exception e) {}
    }
    
    /**
     * Runs from onPostExecute on the UI thread, which is why it can show a Toast directly.
     */
    void finishHTMLFile() {
		File htmlFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EmailTextMessages/temp.htm");
		try {
			FileOutputStream outputStream = new FileOutputStream(htmlFile, true);
			String strFooter = "<p align=\"left\"><b>END OF TEXT MESSAGES LOG</br>" + htmlEscape(personName.toUpperCase()) + "</b></p><p align=\"left\">===================</p></body></html>";
			outputStream.write(strFooter.getBytes());
			outputStream.close();
		} catch (Exception e) {}
		
		File txtFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EmailTextMessages/" + strFilename + ".txt");
		try {
			FileOutputStream outputtxtStream = new FileOutputStream(txtFile, true);
			String strtxtFooter = "END OF TEXT MESSAGES LOG\n" + personName.toUpperCase() + "\n===================";
			outputtxtStream.write(strtxtFooter.getBytes());
			outputtxtStream.close();
		} catch (Exception e) {}

        // Worked cases when not upgraded: 11 counted shows "11 messages were found"; reaching 12
        // shows the trial notice, even when the thread held exactly 12 messages.
        if (intMessageCount == 0) {
            Toast.makeText(this, "No messages were found in this conversation.", Toast.LENGTH_LONG).show();
        }
        else if (intUpgraded == 1) {
            Toast.makeText(this,intMessageCount + " messages were found in this conversation.", Toast.LENGTH_LONG).show();
        }
        else if (intMessageCount < 12) {
            Toast.makeText(this,intMessageCount + " messages were found in this conversation.", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this,"Trial Mode is limited to 12 messages, upgrade to export full conversations.", Toast.LENGTH_LONG).show();
        }
	}
    
    /**
     * Each row of the combined conversation URI carries a message _id and a ct_t content type; a
     * multipart ct_t marks an MMS, and anything else, including a null type, goes to the SMS
     * reader.
     */
    void getConversations() {
		ContentResolver contentResolver = getContentResolver();
		String[] projection = new String[] { "_id", "ct_t" };
		Uri uri = Uri.parse("content://mms-sms/conversations/" + threadID);
		Cursor query = contentResolver.query(uri, projection, null, null, null);
		String strMessageID = "";
		if (query.moveToFirst()) {
			do {
				String contentType = query.getString(query.getColumnIndex("ct_t"));
				strMessageID = query.getString(query.getColumnIndex("_id"));
				// The limit is checked per row, so after 12 messages the loop keeps stepping
				// through the remaining rows without fetching them.
				if ("application/vnd.wap.multipart.related".equalsIgnoreCase(contentType) || "application/vnd.wap.multipart.mixed".equalsIgnoreCase(contentType)) {
					//WE HAVE A MMS MESSAGE
					if (intUpgraded == 1) {
						getMMSMessage(strMessageID);
					} else {
						if (intMessageCount < 12) {
							getMMSMessage(strMessageID);
						}
					}
				} else {
					//WE HAVE A NORMAL SMS MESSAGE
					if (intUpgraded == 1) {
						getSMSMessage(strMessageID);
					} else {
						if (intMessageCount < 12) {
							getSMSMessage(strMessageID);
						}
					}
				}
				
			} while (query.moveToNext());
		}
		query.close();
	}
    
    /**
     * Looks the id up in the SMS provider; every row returned is counted and written, so the
     * counter rises once per row.
     */
    void getSMSMessage(String strMessageID) {
		ContentResolver contentResolver = getContentResolver();
		String date, address, body, type;

		String dateTXT, typeTXT;
		Uri uri = Uri.parse("content://sms/?simple=true");
		String selection = "_id=" + strMessageID;
		Cursor cursor = contentResolver.query(uri, null, selection, null, null);
		if (cursor.moveToFirst()) {
			do {
				// Incremented before the heading is built, so the first entry is numbered #1.
				intMessageCount++;
				date = cursor.getString(cursor.getColumnIndex("date"));
				address = cursor.getString(cursor.getColumnIndex("address"));
				body = cursor.getString(cursor.getColumnIndex("body"));
				type = cursor.getString(cursor.getColumnIndex("type"));

				dateTXT = "";
				typeTXT = "";
				// The same date column is read again as a long of epoch milliseconds, for
				// formatting in the device's time zone.
				long milliSeconds = cursor.getLong(cursor.getColumnIndex("date"));
				SimpleDateFormat formatter = new SimpleDateFormat("EEE dd MMM yyyy - h:mm:ss a");
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(milliSeconds);
				// Type 1 is a received message and 2 a sent one; a row of any other type keeps the
				// raw date and type column values as its HTML prefixes, gets empty text prefixes,
				// and is still counted and written.
				if (type.equals("1")) {
					date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + formatter.format(calendar.getTime()) + "</b>"; 
					dateTXT = "\n#" + intMessageCount + " - " + formatter.format(calendar.getTime());
					type = "<i>From : "; //Incoming
					typeTXT = "From : "; //Incoming
					intInCount++;
				} else if (type.equals("2")) {
					date = "<p style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + formatter.format(calendar.getTime()) + "</b>"; 
					dateTXT = "\n#" + intMessageCount + " - " + formatter.format(calendar.getTime());
					type = "<i>To : "; //Outgoing
					typeTXT = "To : "; //Outgoing
					intOutCount++;
				}
				// The HTML entry escapes address and body; the text entry keeps them raw.
				String strTemp = type + " " + htmlEscape(address) + "</i></br></br>" + htmlEscape(body) + "</br></br>";
				String strTempTXT = typeTXT + " " + address + "\n\n" + body + "\n\n";

				updateHTMLFile(date, strTemp);
				updateTXTFile(dateTXT, strTempTXT);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
    
    /**
     * Reads an MMS's parts by message id; only text/plain parts are logged, each as its own
     * numbered entry, so a message with two text parts gets two numbers and two sender and date
     * lookups.
     */
    void getMMSMessage(String strMessageID) {
		ContentResolver contentResolver = getContentResolver();
		Cursor cursor;
		String typeCT, selectionPart, date, dateTXT;
		Uri uri = Uri.parse("content://mms/part");
		selectionPart = "mid=" + strMessageID;
		cursor = contentResolver.query(uri, null, selectionPart, null, null);
		if (cursor.moveToFirst()) {
			do {
				String partId = cursor.getString(cursor.getColumnIndex("_id"));
				typeCT = cursor.getString(cursor.getColumnIndex("ct"));
				if ("text/plain".equals(typeCT)) {
					// A non-null _data means the part's content is kept in a file rather than in
					// the text column.
					String data = cursor.getString(cursor.getColumnIndex("_data"));
					if (data != null) {
						//Text part stored as a file: _data holds its path, so the text is read
						//through the part's URI
						data = getMmsText(partId);
						intMessageCount++;
						// An empty string back from getMMSNumber fails the "To : " test, so the
						// entry is counted as incoming with a blank sender line.
						String sender = getMMSNumber(strMessageID);
						// getMMSNumber prefixes outgoing addresses with "To : ", so that prefix
						// decides the direction; an address holding "To" can still be incoming.
						if (sender.startsWith("To : ")) {
							//Outgoing message
							date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + getMMSDate(strMessageID) + "</b>"; 
							// getMMSDate runs a provider query on every call, so each entry
							// queries the date twice, once per log.
							dateTXT = "\n#" + intMessageCount + " - " + getMMSDate(strMessageID);
							intOutCount++;
						} else {
							//Incoming message
							date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + getMMSDate(strMessageID) + "</b>"; 
							dateTXT = "\n#" + intMessageCount + " - " + getMMSDate(strMessageID);
							intInCount++;
						}
						String strTemp = htmlEscape(sender)  + "</br></br>" + htmlEscape(data) + "</br></br>";
						String strTempTXT = sender  + "\n\n" + data + "\n\n";
						updateHTMLFile(date, strTemp);
						updateTXTFile(dateTXT, strTempTXT);
					} else {
						//Text held in the part's text column
						intMessageCount++;
						String sender = getMMSNumber(strMessageID);
						if (sender.startsWith("To : ")) {
							//Outgoing message
							date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + getMMSDate(strMessageID) + "</b>"; 
							dateTXT = "\n#" + intMessageCount + " - " + getMMSDate(strMessageID);
							intOutCount++;
						} else {
							//Incoming message
							date = "<p  style=\"color:black\" align=\"left\"><b>#" + intMessageCount + " - " + getMMSDate(strMessageID) + "</b>"; 
							dateTXT = "\n#" + intMessageCount + " - " + getMMSDate(strMessageID);
							intInCount++;
						}
						// Parts without a file keep their content in the text column, which may be
						// null and is then written as "null".
						String body = cursor.getString(cursor.getColumnIndex("text"));
						String strTemp = htmlEscape(sender)  + "</br></br>" + htmlEscape(body) + "</br></br>";
						String strTempTXT = sender  + "\n\n" + body + "\n\n";
						updateHTMLFile(date, strTemp);
						updateTXTFile(dateTXT, strTempTXT);
					}
				} else if ("application/smil".equals(typeCT)) {
					//Image and SMIL parts are not logged
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * Decodes an MMS part into a Bitmap and halves each side, so 800x600 becomes 400x300; it
	 * returns null if decoding fails or the stream cannot be opened.
	 */
	private Bitmap getMmsImage(String _id) {
	    Uri partURI = Uri.parse("content://mms/part/" + _id);
	    InputStream is = null;
	    Bitmap bitmap = null;
	    try {
	        is = getContentResolver().openInputStream(partURI);
	        bitmap = BitmapFactory.decodeStream(is);
	        if (bitmap!=null){
	        	bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth()/2), (bitmap.getHeight()/2), false);
	        }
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

	/**
	 * Copies the part stream in 1024-byte chunks into memory; if opening or reading fails, the
	 * bytes read so far are returned, which can be an empty string.
	 */
	private String getMmsText(String _id) {
	    Uri partURI = Uri.parse("content://mms/part/" + _id);
	    InputStream is = null;
	    ByteArrayOutputStream text = new ByteArrayOutputStream();
	    try {
	        is = getContentResolver().openInputStream(partURI);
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
	    // MMS text parts are stored as UTF-8.
	    return new String(text.toByteArray(), Charset.forName("UTF-8"));
	}

	/*   
	MMS address types: 0x89 (137) is FROM, 0x97 (151) is TO.
	*/

	private String getMMSNumber(String id) {
	String add = "";
	String[] projection = new String[] { "address", "contact_id", "charset",  "type" }; 
	Uri.Builder builder = Uri.parse("content://mms").buildUpon(); 
	builder.appendPath(id).appendPath("addr"); 
	Cursor cur = getContentResolver().query(builder.build(), projection, 
	"type="+ 0x89 + " or type="+ 0x97, null,null); 
	if (cur.moveToFirst()) {
	do {
	String number = cur.getString(cur.getColumnIndex("address"));
	String type = cur.getString(cur.getColumnIndex("type")); 
	if (add.equals("") && !number.equals("insert-address-token")) {
		if (type.equals("137")) {
			add = "From : " + number; //Incoming
		} else {
			add = "To : " + number; //Outgoing
		}
	}
	} while (cur.moveToNext());}
	 cur.close(); 
	return add; 
	}
	
	/**
	 * Returns the formatted date of the MMS row with this id, or an empty string when no row is
	 * found; if several rows came back, the last one would win.
	 */
	private String getMMSDate(String strMessageID) {
		String dateString = "";
    	String[] projection = new String[] { "date" }; 
    	Uri.Builder builder = Uri.parse("content://mms").buildUpon(); 
    	builder.appendPath(strMessageID);
    	Cursor cur = getContentResolver().query(builder.build(), projection, null, null,null); 
    	if (cur.moveToFirst()) {
            do {
            	long milliSeconds = cur.getLong(cur.getColumnIndex("date"));
            	//MMS dates are stored in seconds
            	milliSeconds = 1000 * milliSeconds;
                // Uses the same pattern as the SMS formatter, so SMS and MMS headings look alike.
                dateString = android.text.format.DateFormat.format("EEE dd MMM yyyy - h:mm:ss a", new java.util.Date(milliSeconds)).toString();
                  
            } while (cur.moveToNext());}
        cur.close(); 
    	return dateString;
	}

	/**
	 * Shows four export options; choosing "Cancel" (index 3) matches no case, so the list dialog
	 * just closes.
	 */
	public void btnPrintPDF(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		builder.setTitle("Export Options");
		final String[] options = new String[] { "Email as Attachment", "Email as Text", "Share/Send to Cloud Storage", "Cancel"  };
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					//send by email
			          Intent i = new Intent(Intent.ACTION_SEND);
			          i.setType("text/plain");
			          i.putExtra(Intent.EXTRA_SUBJECT,"Text Message Log Attached");
			          i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			          // FileProvider turns the log path into a content URI under the package's
			          // ".fileprovider" authority, which must match a provider whose paths cover
			          // this folder or getUriForFile throws; the read-grant flag lets the
			          // receiving app open it.
			          i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(PrintActivity.this, getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory(), "EmailTextMessages/" + strFilename + ".txt")));
			          startActivity(Intent.createChooser(i, "Send attachment to : "));
					break;
				case 1:
					 File sdcard = Environment.getExternalStorageDirectory();
			          File file = new File(sdcard,"EmailTextMessages/" + strFilename + ".txt");

			          //Read text from file
			          StringBuilder text = new StringBuilder();

			            try {
			              BufferedReader br = new BufferedReader(new FileReader(file));
			              String line;
			              while ((line = br.readLine()) != null) {
			                // readLine strips line terminators, so a newline is added back after
			                // each line, which also leaves a trailing newline after the last one.
			                text.append(line);
			                text.append('\n');
			              }
			              br.close();
			            } catch (IOException e) {               
			            }

			          String strMessages2;
			          // Converts the lines to CRLF endings for the email body text.
			          strMessages2 = text.toString().replace("\n", "\r\n");

			          Intent shareintent = new Intent();
			          shareintent.setAction(Intent.ACTION_SEND);
			          shareintent.setType("text/plain");
			          shareintent.putExtra(Intent.EXTRA_SUBJECT,"Text Message Log");
			          shareintent.putExtra(Intent.EXTRA_TEXT, strMessages2);
			          startActivity(Intent.createChooser(shareintent, "Export text with : "));
					break;
				case 2:
					//send attachment to cloud or email account
			          Intent s = new Intent(Intent.ACTION_SEND);
			          s.setType("text/plain");
			          s.putExtra(Intent.EXTRA_SUBJECT,"Text Message Log Attached");
			          s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			          s.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(PrintActivity.this, getPackageName() + ".fileprovider", new File(Environment.getExternalStorageDirectory(), "EmailTextMessages/" + strFilename + ".txt")));
			          startActivity(Intent.createChooser(s, "Export file to : "));
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		String strAction;
		boolean returnVal = true;

		String strAppName = getString(R.string.app_name);
		String strAppStore = getString(R.string.app_store);

		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_userguide) {
			strAction = "http://www.sms-log.example/userguide.aspx";
			Intent webintent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(strAction));
			startActivity(webintent);

		} else if (id == R.id.action_website) {
			strAction = "http://www.sms-log.example/index.aspx";
			Intent webintent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(strAction));
			startActivity(webintent);

		} else if (id == R.id.action_apps) {
			if (strAppStore.equals("Google")) {
				strAction = "market://search?q=pub:Example+Publisher";
				Intent appsintent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(strAction));
				startActivity(appsintent);
			} else {
				strAction = "amzn://apps/android?asin=ASIN_PLACEHOLDER&showAll=1";
				Intent appsintent = new Intent(Intent.ACTION_VIEW, Uri.parse(strAction));
				startActivity(appsintent);
			}

		} else if (id == R.id.action_review) {
			if (strAppStore.equals("Google")) {
				strAction = "market://details?id=" + getPackageName();
				Intent reviewintent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(strAction));
				startActivity(reviewintent);
			} else {
				strAction = "amzn://apps/android?p=" + getPackageName();
				Intent reviewintent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(strAction));
				startActivity(reviewintent);
			}

		} else if (id == R.id.action_facebook) {
			// startActivity throws ActivityNotFoundException when no installed app handles the app
			// scheme, so the catch falls back to the web address.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("fb://page/FACEBOOK_PAGE_ID_PLACEHOLDER"));
				startActivity(intent);
			} catch (Exception e) {
				Intent webintent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.facebook.com/examplepublisher"));
				startActivity(webintent);
			}

		} else if (id == R.id.action_twitter) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=examplepublisher"));
				startActivity(intent);
			} catch (Exception e) {
				Intent webintent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/#!/examplepublisher"));
				startActivity(webintent);
			}

		} else if (id == R.id.action_share) {
			Intent shareintent = new Intent();
			shareintent.setAction(Intent.ACTION_SEND);
			shareintent.setType("text/plain");
			shareintent
					.putExtra(
							Intent.EXTRA_TEXT,
							"I'm using the "
									+ strAppName
									+ " Android app to print out my SMS text messages. http://www.sms-log.example");
			startActivity(Intent.createChooser(shareintent, "Share"));
		} else {
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * AsyncTask makes the worker's writes to the files and counters visible to onPostExecute, and
     * the "NONE" argument is not read.
     */
    private class ProcessMessages extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
        	pd = new ProgressDialog(PrintActivity.this);
        	pd.setTitle("Please be patient...");
            pd.setMessage("Reading messages.");
            // Not cancelable, so the user cannot leave the dialog while the files are still being
            // written.
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
        }

        @Override
        protected String doInBackground(String... urls) {
        	getConversations();
            PrintActivity.this.runOnUiThread(new Runnable() {
                  public void run() {
                            }
                });
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
			// The footer must be appended before the page is loaded, or the WebView would show the
			// log without its footer.
			finishHTMLFile();
			WebView myWebView = findViewById(R.id.myWebView);
	        File lFile = new File(Environment.getExternalStorageDirectory() + "/EmailTextMessages/temp.htm");
	        myWebView.loadUrl("file:///" + lFile.getAbsolutePath());
            
            if (pd!=null) {
                pd.dismiss();
            }
            // Only a request; the runtime may ignore it.
            System.gc();

            // intOutCount includes sent SMS and MMS, so the dialog also appears when no messages
            // were found at all.
            if (intOutCount == 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PrintActivity.this);

                // set dialog message
                alertDialogBuilder.setTitle("No Outgoing SMS Messages");
                alertDialogBuilder.setMessage("There are no outgoing SMS messages in this conversation.\n\nThis may be because your are using Advanced/Enhanced Messages which use the newer RCS format rather than SMS format.\n\nThis app cannot read RCS messages at the moment but we will add them as soon as they become available for developers.")
                        .setCancelable(false).setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
            
        }
    }
    
}
