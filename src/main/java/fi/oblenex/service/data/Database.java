/*
 * Keeps two kinds of data in one SQLite file through a single shared helper. Server lists
 * (resources, reservations) are replaced wholesale inside transactions. Maintenance queues (PIN
 * entries, PIN deliveries, black-list versions, new resources) are written when work is done on a
 * resource, read back per resource while still unflagged, and flagged delivered or reported once
 * the server has them. Installations sit apart, one row per installation request id. Callers get
 * the helper through getInstance, and each public method opens the database itself, so no further
 * call order is needed.
 */
package fi.oblenex.service.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fi.oblenex.service.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store for the server data and for maintenance data waiting to be delivered. Values always
 * go to SQLite as bound parameters. Resource ids are upper-case hex unless noted.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and shared by all callers; only that synchronized method
     * writes it.
     */
    private static Database instance = null;

    private Database(Context context) {
        // Schema version 1; raising it makes SQLite call onUpgrade on existing files, which
        // discards all stored data.
        super(context, "oblenex.db", null, 1);
    }

    /** The one instance, bound to the application context. */
    public static synchronized Database getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so that the static instance does not keep a
            // shorter-lived context, such as an activity, alive.
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Resources are keyed by hex id, so a second row with the same id is rejected rather than
        // duplicated.
        db.execSQL("CREATE TABLE resources (resource_id TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE reservations (id INTEGER PRIMARY KEY, resource_id TEXT, update_status TEXT)");
        db.execSQL("CREATE TABLE pin_entries (id INTEGER PRIMARY KEY AUTOINCREMENT, resource_id TEXT, "
                + "data TEXT, status TEXT, status_code TEXT, timestamp INTEGER)");
        db.execSQL("CREATE TABLE pin_deliveries (id INTEGER PRIMARY KEY AUTOINCREMENT, resource_id TEXT, "
                + "pin_id TEXT, delivered INTEGER, reported INTEGER DEFAULT 0)");
        // No key: the same resource and version can be queued twice, and markBlackListDelivered
        // then flags every matching row.
        db.execSQL("CREATE TABLE black_list (resource_id TEXT, snapshot_version INTEGER, delivered INTEGER DEFAULT 0)");
        // resource_id here is a BLOB, read back with getBlob, while the other tables keep ids as
        // text; with no key, one row per request id depends on saveInstallation.
        db.execSQL("CREATE TABLE installations (resource_id BLOB, installation_request_id INTEGER, "
                + "key_update TEXT, set_time TEXT, test_token TEXT, status TEXT, desfire_configuration TEXT, "
                + "resource_config TEXT, ble_config TEXT)");
        // Holds both the hex id used for lookup and the Base64 id used to mark rows delivered.
        db.execSQL("CREATE TABLE new_resources (id INTEGER PRIMARY KEY AUTOINCREMENT, resource_hex TEXT, "
                + "serial_number TEXT, firmware_info TEXT, build_hash TEXT, resource_id TEXT, mac_address TEXT, "
                + "protocol_version TEXT, installation_request_id INTEGER, delivered INTEGER DEFAULT 0)");
    }

    /** No migrations: every table is dropped and created again. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Must name every table of onCreate: a table left out keeps its old rows and makes
        // onCreate's CREATE TABLE fail on it.
        String[] tables = {"resources", "reservations", "pin_entries", "pin_deliveries", "black_list",
                "installations", "new_resources"};
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Replaces all stored resources with the given server resources, keyed by the hex of their
     * Base64 "resourceId". A malformed entry rolls the whole replace back, keeping the old list.
     */
    public void replaceResources(JSONArray resources) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete runs inside the transaction, so a JSONException from a later entry skips
            // setTransactionSuccessful and endTransaction restores the old rows; an empty array
            // commits an empty table.
            db.delete("resources", null, null);
            for (int i = 0; i < resources.length(); i++) {
                JSONObject resource = resources.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("resource_id", Util.decodeBase64ToHex(resource.getString("resourceId")));
                values.put("json", resource.toString());
                // insert returns -1 instead of throwing on a constraint error, so a repeated
                // resourceId keeps its first entry and the transaction still commits.
                db.insert("resources", null, values);
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            Util.log("Database", e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /** The stored resources in insertion order. */
    public List<JSONObject> getResources() {
        List<JSONObject> resources = new ArrayList<>();
        // Ordering by rowid returns resources in the array order of the last replace, because the
        // table is emptied and refilled each time.
        try (Cursor cursor = getReadableDatabase().query("resources", new String[] {"json"},
                null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                // A stored row that fails to parse ends the loop; the resources read before it are
                // still returned.
                resources.add(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            Util.log("Database", e.getMessage(), e);
        }
        return resources;
    }

    /** The stored resource with the given hex id, or null if there is none. */
    public JSONObject getResource(String hexId) {
        try (Cursor cursor = getReadableDatabase().query("resources", new String[] {"json"},
                "resource_id = ?", new String[] {hexId}, null, null, null)) {
            // resource_id is the primary key, so at most one row matches.
            if (cursor.moveToFirst()) {
                return new JSONObject(cursor.getString(0));
            }
        } catch (JSONException e) {
            Util.log("Database", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Replaces all reservations. A reservation still listed whose stored update status is
     * UNDELIVERED_* keeps that status, so the pending update is not lost.
     */
    public void replaceReservations(List<Reservation> reservations) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Statuses are gathered before the delete, which would otherwise erase them. E.g. a
            // stored id 7 with UNDELIVERED_X that the server lists with status Y is stored as
            // UNDELIVERED_X; a reservation missing from the new list is dropped even when
            // undelivered.
            Map<Integer, String> undelivered = new HashMap<>();
            // This read goes through the same helper's database object, so it runs inside this
            // transaction.
            for (Reservation reservation : getUndeliveredReservationUpdates()) {
                undelivered.put(reservation.getId(), reservation.getUpdateStatus());
            }
            db.delete("reservations", null, null);
            for (Reservation reservation : reservations) {
                ContentValues values = new ContentValues();
                values.put("id", reservation.getId());
                values.put("resource_id", reservation.getResourceId());
                values.put("update_status",
                        undelivered.getOrDefault(reservation.getId(), reservation.getUpdateStatus()));
                db.insert("reservations", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            // There is no catch: an exception propagates after endTransaction has rolled the
            // delete back.
            db.endTransaction();
        }
    }

    public List<Reservation> getReservations() {
        try (Cursor cursor = getReadableDatabase().query("reservations", null,
                null, null, null, null, "id")) {
            return readReservations(cursor);
        }
    }

    public void setReservationUpdateStatus(int id, String status) {
        ContentValues values = new ContentValues();
        values.put("update_status", status);
        // An id with no stored row updates nothing and raises no error; the id is bound as text
        // and SQLite converts it for comparison with the integer column.
        getWritableDatabase().update("reservations", values, "id = ?", new String[] {String.valueOf(id)});
    }

    /** Reservations whose update status starts with UNDELIVERED. */
    public List<Reservation> getUndeliveredReservationUpdates() {
        // SQLite's LIKE ignores ASCII case by default, so a status such as undelivered_x matches
        // as well.
        try (Cursor cursor = getReadableDatabase().query("reservations", null,
                "update_status LIKE ?", new String[] {"UNDELIVERED%"}, null, null, "id")) {
            return readReservations(cursor);
        }
    }

    /** Stores the entry and sets the generated row id on it. */
    public void savePinEntry(PinEntry entry) {
        ContentValues values = new ContentValues();
        values.put("resource_id", entry.getResourceId());
        values.put("data", entry.getData());
        values.put("status", entry.getStatus());
        values.put("status_code", entry.getStatusCode());
        values.put("timestamp", entry.getTimestamp());
        // insert returns the new row id, or -1 if the insert failed, and that value becomes the
        // entry's id.
        entry.setId(getWritableDatabase().insert("pin_entries", null, values));
    }

    /** The entries of the resource whose status is not DELIVERED, oldest first. */
    public List<PinEntry> getPinEntries(String resourceId) {
        List<PinEntry> entries = new ArrayList<>();
        // A row with a NULL status is left out as well, since NULL != 'DELIVERED' is not true in
        // SQL.
        try (Cursor cursor = getReadableDatabase().query("pin_entries", null,
                "resource_id = ? AND status != ?", new String[] {resourceId, "DELIVERED"}, null, null, "id")) {
            while (cursor.moveToNext()) {
                PinEntry entry = new PinEntry();
                entry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                entry.setResourceId(cursor.getString(cursor.getColumnIndexOrThrow("resource_id")));
                entry.setData(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                entry.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
                entry.setStatusCode(cursor.getString(cursor.getColumnIndexOrThrow("status_code")));
                entry.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                entries.add(entry);
            }
        }
        return entries;
    }

    /** Updates the stored row and the given object alike. */
    public void updatePinEntryStatus(PinEntry entry, String status, String statusCode, long time) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("status_code", statusCode);
        values.put("timestamp", time);
        // The object is updated even when no row has its id, e.g. an entry whose save gave -1.
        getWritableDatabase().update("pin_entries", values, "id = ?", new String[] {String.valueOf(entry.getId())});
        entry.setStatus(status);
        entry.setStatusCode(statusCode);
        entry.setTimestamp(time);
    }

    /** Stores the delivery as not yet reported and sets the generated row id on it. */
    public void savePinDelivery(PinDelivery delivery) {
        ContentValues values = new ContentValues();
        values.put("resource_id", delivery.getResourceId());
        values.put("pin_id", delivery.getPinId());
        // delivered is stored as 1 or 0; reported starts at its column default 0.
        values.put("delivered", delivery.isDelivered() ? 1 : 0);
        delivery.setId(getWritableDatabase().insert("pin_deliveries", null, values));
    }

    /** Failed deliveries of the resource not yet reported to the server. */
    public List<PinDelivery> getFailedPinDeliveries(String resourceId) {
        // Reported rows are excluded, so a delivery drops out of this list and of getDeliveredPins
        // once markPinDeliveryReported has run on it.
        try (Cursor cursor = getReadableDatabase().query("pin_deliveries", null,
                "resource_id = ? AND delivered = 0 AND reported = 0", new String[] {resourceId}, null, null, "id")) {
            return readPinDeliveries(cursor);
        }
    }

    /** Successful deliveries of the resource not yet reported to the server. */
    public List<PinDelivery> getDeliveredPins(String resourceId) {
        try (Cursor cursor = getReadableDatabase().query("pin_deliveries", null,
                "resource_id = ? AND delivered = 1 AND reported = 0", new String[] {resourceId}, null, null, "id")) {
            return readPinDeliveries(cursor);
        }
    }

    public void markPinDeliveryReported(PinDelivery delivery) {
        ContentValues values = new ContentValues();
        values.put("reported", 1);
        // Matches by row id, so the delivery must carry the id set by savePinDelivery or read back
        // by one of the queries.
        getWritableDatabase().update("pin_deliveries", values, "id = ?",
                new String[] {String.valueOf(delivery.getId())});
    }

    /** Queues the black-list snapshot version for confirmation to the server. */
    public void saveBlackListDelivery(BlackListEntry entry) {
        ContentValues values = new ContentValues();
        values.put("resource_id", entry.getResourceId());
        values.put("snapshot_version", entry.getSnapshotVersion());
        // delivered starts at its column default 0.
        getWritableDatabase().insert("black_list", null, values);
    }

    /** Snapshot versions of the resource not yet confirmed to the server. */
    public List<BlackListEntry> getBlackListDeliveries(String resourceId) {
        List<BlackListEntry> entries = new ArrayList<>();
        // rowid order returns versions in the order they were queued.
        try (Cursor cursor = getReadableDatabase().query("black_list", new String[] {"resource_id", "snapshot_version"},
                "resource_id = ? AND delivered = 0", new String[] {resourceId}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                entries.add(new BlackListEntry(cursor.getString(0), cursor.getInt(1)));
            }
        }
        return entries;
    }

    public void markBlackListDelivered(String resourceId, int version) {
        ContentValues values = new ContentValues();
        values.put("delivered", 1);
        // The version is bound as text; SQLite compares it as a number against the INTEGER column,
        // e.g. "5" matches 5.
        getWritableDatabase().update("black_list", values, "resource_id = ? AND snapshot_version = ?",
                new String[] {resourceId, String.valueOf(version)});
    }

    /** Stores the installation, replacing any row with the same installation request id. */
    public void saveInstallation(ResourceInstallation installation) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("resource_id", installation.getResourceId());
        values.put("installation_request_id", installation.getInstallationRequestId());
        values.put("key_update", installation.getKeyUpdate());
        values.put("set_time", installation.getSetTime());
        values.put("test_token", installation.getTestToken());
        values.put("status", installation.getStatus());
        values.put("desfire_configuration", installation.getDesfireConfiguration());
        values.put("resource_config", installation.getResourceConfig());
        values.put("ble_config", installation.getBleConfig());
        db.beginTransaction();
        try {
            // The delete and the insert share one transaction, so an exception between them leaves
            // the earlier row in place.
            db.delete("installations", "installation_request_id = ?",
                    new String[] {String.valueOf(installation.getInstallationRequestId())});
            db.insert("installations", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The installation of the request, or null if none is stored. */
    public ResourceInstallation getInstallation(int installationRequestId) {
        try (Cursor cursor = getReadableDatabase().query("installations", null, "installation_request_id = ?",
                new String[] {String.valueOf(installationRequestId)}, null, null, null)) {
            // Only the first matching row is read; saveInstallation keeps one per request id.
            if (!cursor.moveToFirst()) {
                return null;
            }
            ResourceInstallation installation = new ResourceInstallation();
            installation.setResourceId(cursor.getBlob(cursor.getColumnIndexOrThrow("resource_id")));
            installation.setInstallationRequestId(cursor.getInt(cursor.getColumnIndexOrThrow("installation_request_id")));
            installation.setKeyUpdate(cursor.getString(cursor.getColumnIndexOrThrow("key_update")));
            installation.setSetTime(cursor.getString(cursor.getColumnIndexOrThrow("set_time")));
            installation.setTestToken(cursor.getString(cursor.getColumnIndexOrThrow("test_token")));
            installation.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
            installation.setDesfireConfiguration(cursor.getString(cursor.getColumnIndexOrThrow("desfire_configuration")));
            installation.setResourceConfig(cursor.getString(cursor.getColumnIndexOrThrow("resource_config")));
            installation.setBleConfig(cursor.getString(cursor.getColumnIndexOrThrow("ble_config")));
            return installation;
        }
    }

    /** Queues the new resource for registration; it is found later by the hex of its resource id. */
    public void saveNewResource(NewResource resource) {
        ContentValues values = new ContentValues();
        // The hex form is derived here so getUndeliveredInstallations can look rows up by hex,
        // like the other per-resource queries.
        values.put("resource_hex", Util.decodeBase64ToHex(resource.getResourceId()));
        values.put("serial_number", resource.getSerialNumber());
        values.put("firmware_info", resource.getFirmwareInfo());
        values.put("build_hash", resource.getBuildHash());
        values.put("resource_id", resource.getResourceId());
        values.put("mac_address", resource.getMacAddress());
        values.put("protocol_version", resource.getProtocolVersion());
        values.put("installation_request_id", resource.getInstallationRequestId());
        getWritableDatabase().insert("new_resources", null, values);
    }

    /** New resources with the given hex id not yet delivered to the server, oldest first. */
    public List<NewResource> getUndeliveredInstallations(String resourceHex) {
        List<NewResource> resources = new ArrayList<>();
        // Reads the new_resources queue, not the installations table; the row id and the delivered
        // flag are not copied into the objects.
        try (Cursor cursor = getReadableDatabase().query("new_resources", null,
                "resource_hex = ? AND delivered = 0", new String[] {resourceHex}, null, null, "id")) {
            while (cursor.moveToNext()) {
                NewResource resource = new NewResource();
                resource.setSerialNumber(cursor.getString(cursor.getColumnIndexOrThrow("serial_number")));
                resource.setFirmwareInfo(cursor.getString(cursor.getColumnIndexOrThrow("firmware_info")));
                resource.setBuildHash(cursor.getString(cursor.getColumnIndexOrThrow("build_hash")));
                resource.setResourceId(cursor.getString(cursor.getColumnIndexOrThrow("resource_id")));
                resource.setMacAddress(cursor.getString(cursor.getColumnIndexOrThrow("mac_address")));
                resource.setProtocolVersion(cursor.getString(cursor.getColumnIndexOrThrow("protocol_version")));
                resource.setInstallationRequestId(cursor.getInt(cursor.getColumnIndexOrThrow("installation_request_id")));
                resources.add(resource);
            }
        }
        return resources;
    }

    /** Marks delivered every queued row with the resource's serial number and Base64 resource id. */
    public void markNewResourceDelivered(NewResource resource) {
        ContentValues values = new ContentValues();
        values.put("delivered", 1);
        // Matches on serial number and Base64 id rather than on a row id, so every duplicate
        // queued for the same resource is flagged at once.
        getWritableDatabase().update("new_resources", values, "serial_number = ? AND resource_id = ?",
                new String[] {resource.getSerialNumber(), resource.getResourceId()});
    }

    /**
     * Shared by getReservations and getUndeliveredReservationUpdates; it walks the cursor from
     * before its first row, and the caller's try-with-resources closes it.
     */
    private static List<Reservation> readReservations(Cursor cursor) {
        List<Reservation> reservations = new ArrayList<>();
        while (cursor.moveToNext()) {
            Reservation reservation = new Reservation();
            reservation.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            reservation.setResourceId(cursor.getString(cursor.getColumnIndexOrThrow("resource_id")));
            reservation.setUpdateStatus(cursor.getString(cursor.getColumnIndexOrThrow("update_status")));
            reservations.add(reservation);
        }
        return reservations;
    }

    /**
     * Shared by both PIN delivery queries; delivered becomes true only for 1, and the reported
     * column is not read.
     */
    private static List<PinDelivery> readPinDeliveries(Cursor cursor) {
        List<PinDelivery> deliveries = new ArrayList<>();
        while (cursor.moveToNext()) {
            PinDelivery delivery = new PinDelivery();
            delivery.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            delivery.setResourceId(cursor.getString(cursor.getColumnIndexOrThrow("resource_id")));
            delivery.setPinId(cursor.getString(cursor.getColumnIndexOrThrow("pin_id")));
            delivery.setDelivered(cursor.getInt(cursor.getColumnIndexOrThrow("delivered")) == 1);
            deliveries.add(delivery);
        }
        return deliveries;
    }
}
