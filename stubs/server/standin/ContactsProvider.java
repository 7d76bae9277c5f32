package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's contacts ("com.android.contacts"), for the queries that the app makes:
 * contacts and their filter URI, phones and emails by contact, and phone lookup. Tests and the
 * start command fill it with addContact.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id TEXT,"
                + " photo_uri TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE data (contact_id INTEGER, kind TEXT, data1 TEXT)");
        return true;
    }

    /** Adds a contact; a null phone or email leaves it without one. Returns its id. */
    public long addContact(String name, String phone, String email) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", phone == null ? 0 : 1);
        long id = db.insert("contacts", null, contact);
        for (String[] item : new String[][]{{"phones", phone}, {"emails", email}}) {
            if (item[1] != null) {
                ContentValues data = new ContentValues();
                data.put("contact_id", id);
                data.put("kind", item[0]);
                data.put("data1", item[1]);
                db.insert("data", null, data);
            }
        }
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<String> args = new ArrayList<String>();
        String table;
        String where;
        if (path.get(0).equals("contacts")) {
            table = "contacts";
            where = path.size() > 2 ? "display_name LIKE ?" : "1";
            if (path.size() > 2) {
                args.add("%" + path.get(2) + "%");
            }
        } else if (path.get(0).equals("data")) {
            table = "data";
            where = "kind = ?";
            args.add(path.get(1));
        } else {
            // Exact text match, unlike Android's phone lookup, which also matches the same number
            // written in other formats.
            table = "contacts JOIN data ON contacts._id = data.contact_id";
            where = "kind = 'phones' AND data1 = ?";
            args.add(path.get(1));
        }
        if (selection != null) {
            where = "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Null here; Android's contacts provider gives the URI's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
