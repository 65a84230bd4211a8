/*
 * Stand-in for the phone's SMS/MMS store (its telephony provider), a device that does not run under
 * Robolectric. One provider serves the authorities mms-sms, sms and mms with only the queries that
 * PrintActivity and PrintAdvActivity make, and the opening of an MMS part kept in a file, backed by
 * Robolectric's real SQLite and filled through insert. register() installs it, add() inserts one line of a messages file (see stubs/messages.txt) and
 * shutdown() closes it.
 */
package telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class MessageStore extends ContentProvider {
    private static final String[] TABLES = { null, "sms", "mms", "mms", "part", "addr", "part" };
    private static final int CONVERSATION = 0, SMS = 1, MMS = 2, MMS_ONE = 3, PART = 4, ADDR = 5, PART_ONE = 6;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URIS.addURI("mms-sms", "conversations/#", CONVERSATION);
        URIS.addURI("sms", null, SMS);
        URIS.addURI("mms", null, MMS);
        URIS.addURI("mms", "#", MMS_ONE);
        URIS.addURI("mms", "part", PART);
        URIS.addURI("mms", "#/addr", ADDR);
        URIS.addURI("mms", "part/#", PART_ONE);
    }
    private SQLiteDatabase db;

    public static MessageStore register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "mms-sms;sms;mms";
        return Robolectric.buildContentProvider(MessageStore.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, type INTEGER, date INTEGER)");
                db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, ct_t TEXT, date INTEGER)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, contact_id INTEGER, charset INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * Adds one message: "thread | sms or mms | in or out | address | yyyy-MM-dd HH:mm:ss | text".
     * Blank lines and lines starting with # are skipped.
     */
    public void add(String line) throws ParseException {
        if (line.trim().isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] field = line.split("\\|", 6);
        for (int i = 0; i < field.length; i++) {
            field[i] = field[i].trim();
        }
        long date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(field[4]).getTime();
        boolean in = field[2].equals("in");
        ContentValues message = new ContentValues();
        message.put("thread_id", field[0]);
        if (field[1].equals("sms")) {
            message.put("address", field[3]);
            message.put("body", field[5]);
            message.put("type", in ? 1 : 2);
            message.put("date", date);
            insert(Uri.parse("content://sms"), message);
            return;
        }
        // An MMS: its date in seconds, a SMIL part and a text part, and address rows 137 (from)
        // and 151 (to), the phone's own being "insert-address-token".
        message.put("ct_t", "application/vnd.wap.multipart.related");
        message.put("date", date / 1000);
        String id = insert(Uri.parse("content://mms"), message).getLastPathSegment();
        addRow("content://mms/part", "mid", id, "ct", "application/smil", "text", "<smil/>");
        addRow("content://mms/part", "mid", id, "ct", "text/plain", "text", field[5]);
        String address = "content://mms/" + id + "/addr";
        addRow(address, "type", "137", "address", in ? field[3] : "insert-address-token");
        addRow(address, "type", "151", "address", in ? "insert-address-token" : field[3]);
    }

    private void addRow(String uri, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        insert(Uri.parse(uri), values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URIS.match(uri);
        switch (match) {
            // This stub ignores the projection, selection and sort order given for a conversation
            // and always returns just _id and ct_t, ordered by date with MMS seconds scaled to
            // milliseconds; Android's mms-sms conversation query applies the projection, selection
            // and sort order it is given.
            case CONVERSATION:
                String thread = uri.getLastPathSegment();
                return db.rawQuery("SELECT _id, ct_t FROM (SELECT _id, NULL AS ct_t, date FROM sms WHERE thread_id = ?"
                        + " UNION ALL SELECT _id, ct_t, date * 1000 FROM mms WHERE thread_id = ?) ORDER BY date",
                        new String[] { thread, thread });
            case MMS_ONE:
            case PART_ONE:
                return db.query(TABLES[match], projection, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
            case ADDR:
                return db.query("addr", projection, "msg_id = ? AND (" + selection + ")",
                        new String[] { uri.getPathSegments().get(0) }, null, null, sortOrder);
            default:
                return db.query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URIS.match(uri);
        if (match == ADDR) {
            values.put("msg_id", uri.getPathSegments().get(0));
        }
        return ContentUris.withAppendedId(uri, db.insert(TABLES[match], null, values));
    }

    /** Opens a part whose content is kept in the file that its _data column names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * delete here removes nothing and returns 0, as update does below, unlike Android's telephony
     * provider, which deletes or changes the matching rows and returns how many.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
