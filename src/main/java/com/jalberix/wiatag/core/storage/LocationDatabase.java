/*
 * Keeps positions and status events in one SQLite table behind a process-wide singleton, with a
 * single shared background thread for queued work. Asynchronous methods run on that thread and
 * hand results to callbacks there, while the synchronized find and query methods read directly on
 * the caller's thread. Each inserted row is announced to registered LocationListeners, and flag
 * updates are echoed to them. Rows carry an integer flag bitmask that most queries filter on.
 * Expired rows are pruned on first open, and older rows at most once an hour after flag updates.
 */
package com.jalberix.wiatag.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.jalberix.wiatag.core.model.LocationEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationDatabase {

    /**
     * A single thread, so queued jobs run one at a time in submit order; it is public so callers
     * can queue their own work on it.
     */
    public static final Executor executor = Executors.newSingleThreadExecutor();
    private Logger logger = LoggerFactory.getLogger(LocationDatabase.class.getSimpleName());
    /**
     * Created lazily under the class lock in getInstance and never replaced afterwards.
     */
    private static LocationDatabase instance;
    private SQLiteDatabase database;
    /**
     * Changed only through the synchronized add and remove methods, and iterated inside the
     * synchronized insert and update methods.
     */
    private List<LocationListener> listeners;
    /**
     * The projection used by database.query; readLocation looks columns up by name, so their order
     * here does not matter.
     */
    private static final String[] locationColumns = new String[]{
            "_id",
            "provider",
            "lbs",
            "time",
            "device_time",
            "lat",
            "lon",
            "altitude",
            "speed",
            "bearing",
            "accuracy",
            "params_json",
            "flags",
            "battery",
            "image",
            "column_statuses_json",
            "column_mock_location",
    };

    /**
     * 60 * 60 * 1000 = 3600000 ms, one hour, used both as a row age and as a minimum gap between
     * cleanups.
     */
    private static final Long CLEANUP_THRESHOLD = 60 * 60 * 1000L;

    /**
     * Starting at 0 makes the first updateLocations call run a cleanup.
     */
    private Long lastCleanupTime = 0L;


    public static synchronized LocationDatabase getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so an activity or service passed in is not retained
            // by the singleton.
            instance = new LocationDatabase(context.getApplicationContext());
            // Pruning runs only when the instance is first created, on the calling thread, and
            // under the class lock.
            instance.deleteExpiredLocations();
        }

        return instance;
    }

    private LocationDatabase(Context context) {
        logger.warn("open");
        database = new LocationDatabaseHelper(context).getWritableDatabase();
        listeners = new ArrayList<>();
    }

    public synchronized void addListener(LocationListener listener) {
        // contains uses equals, so adding the same listener twice leaves a single entry and a
        // single notification.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds an entity stamped with the current time and flag value 8. Only the first non-null
     * status is stored as a parameter: given both crashStatus and serviceOnStatus, only "cr" is
     * added. With sendStatus false the event is only logged and nothing is written.
     */
    public synchronized void insertStatusEvent(Integer locationStatus, Boolean crashStatus, Integer serviceOnStatus,
                                               boolean sendStatus, Integer beaconIndex) {

        long time = System.currentTimeMillis();
        LocationEntity entity = new LocationEntity(null, time, -1, null, null, -1, -1, beaconIndex);
        entity.setFlags(8);

        if (locationStatus != null) {
            entity.addIntParameter("ls", locationStatus);
            logger.info("Location Services Status = " + locationStatus);
        } else if (crashStatus != null) {
            entity.addIntParameter("cr", crashStatus ? 1 : 0);
            logger.info("Crash Status = " + crashStatus);
        } else if (serviceOnStatus != null) {
            entity.addIntParameter("s_on", serviceOnStatus);
            logger.info("Service on Status = " + serviceOnStatus + ", send to server = " + sendStatus);
        }

        if (sendStatus) {
            saveLocation(entity);
        }

    }

    /**
     * Location columns are filled only when the entity has a location; otherwise lat and lon stay
     * empty and readLocation returns the row without one. A mock value of -1 leaves its column
     * unset.
     */
    public synchronized void insertLocation(LocationEntity entity) {
        ContentValues values = new ContentValues();

        Location location = entity.getLocation();
        if (location != null) {
            values.put("provider", location.getProvider());
            values.put("time", location.getTime());
            values.put("lat", location.getLatitude());
            values.put("lon", location.getLongitude());
            values.put("altitude", location.getAltitude());
            values.put("speed", location.getSpeed());
            values.put("bearing", location.getBearing());
            values.put("accuracy", location.getAccuracy());
            if (entity.getMockLocation() != -1) {
                values.put("column_mock_location", entity.getMockLocation());
            }
        }

        values.put("lbs", entity.getLbsData());
        values.put("device_time", entity.getDeviceTime());
        values.put("params_json", entity.getParamsJson());
        values.put("flags", entity.getFlags());
        values.put("battery", entity.getBattery());
        values.put("image", entity.getImage() == null ? null : entity.getImage().getAbsolutePath());
        values.put("column_statuses_json", entity.getStatusesJson() == null ? null : entity.getStatusesJson());

        // insert returns -1 on failure, in which case no id is assigned and no listener is called.
        // On success, listeners run on the caller's thread while the instance lock is held.
        long id = database.insert("locations", null, values);
        if (id != -1 && listeners != null) {
            entity.setId(id);
            for (LocationListener listener : listeners) {
                listener.onLocation(entity);
            }
        }
    }


    /**
     * Returns before the row exists; the insert and the listener calls happen later on the
     * executor thread.
     */
    public synchronized void saveLocation(final LocationEntity entity) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                insertLocation(entity);
            }
        });
    }

    public static interface SingleLocationCallback {
        void onLocation(LocationEntity locations);
    }

    /**
     * The callback runs on the executor thread and receives null when no row matches.
     */
    public synchronized void getLatestLocation(final SingleLocationCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onLocation(findLatestLocation());
            }
        });
    }

    public synchronized LocationEntity findLatestLocation() {
        // Keeps only rows with bit 2 set, newest by the time column, limited to one row, so
        // moveToLast lands on that single row.
        Cursor cursor = database.query(
                "locations", locationColumns,
                "(flags&2)=2",
                null, null, null, "time DESC", "1");

        LocationEntity entity = null;
        if (cursor.moveToLast()) {
            entity = readLocation(cursor);
        }
        cursor.close();
        return entity;
    }

    public static interface LocationsCallback {
        void onLocations(ArrayList<LocationEntity> locations);
    }

    public void getLocations(final LocationsCallback callback) {
        // Passing -1 makes queryUnsentLocations omit its LIMIT clause.
        getLocationsWithLimit(-1, callback);
    }

    public void getLocationsWithLimit(final int limit, final LocationsCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onLocations(queryUnsentLocations(limit));
            }
        });
    }

    public void getLocationsBefore(final long timeStart, final int limit, final LocationsCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onLocations(queryLocationsBefore(timeStart, limit));
            }
        });
    }

    /**
     * The inner select takes the newest limit rows by _id that have any bit of 1268 set and a
     * device time before timeStart; the outer select restores ascending order. Example: with limit
     * 3 and matching ids 5, 9, 12 and 20, it picks 20, 12 and 9 and returns 9, 12, 20.
     */
    private synchronized ArrayList<LocationEntity> queryLocationsBefore(long timeStart, int limit) {
        ArrayList<LocationEntity> locations = new ArrayList<>();
        Cursor c = database.rawQuery(String.format(Locale.US, "SELECT * FROM (" +
                "SELECT * FROM locations WHERE (flags&1268)!=0 " +
                "AND device_time < %d " +
                "ORDER BY _id DESC " +
                "LIMIT ?" +
                ") ORDER BY _id",
                timeStart), new String[]{String.valueOf(limit)});
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop adds
        // nothing and an empty list comes back.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            locations.add(readLocation(c));
            c.moveToNext();
        }
        c.close();
        return locations;
    }

    /**
     * Returns null when no row has that id.
     */
    public synchronized LocationEntity findLocationById(long id) {
        String selection = "_id=" + id;

        Cursor cursor = database.query(
                "locations", locationColumns, selection, null, null, null, null);
        LocationEntity entity = null;
        if (cursor.moveToFirst()) {
            entity = readLocation(cursor);
        }
        cursor.close();
        return entity;
    }

    public synchronized void deleteLocation(long id) {
        database.delete("locations", "_id=" + id, null);
    }

    /**
     * Removes rows that have none of the 1268 bits set, have bit 1 set, and whose device time is
     * more than an hour old.
     */
    public synchronized void deleteOldLocations() {
        Cursor cursor = database.rawQuery("DELETE FROM locations"
                + " WHERE (flags&1268)=0"
                + " AND (flags&1)=1"
                + " AND device_time < ?", new String[]{String.valueOf(System.currentTimeMillis() - CLEANUP_THRESHOLD)});
        // rawQuery runs its statement only when the cursor is first moved, so this move is what
        // actually executes the DELETE.
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns rows whose flags have bit 1 clear, since the format fills in mask 1 and value 0. A
     * limit of -1 drops the LIMIT clause and returns every such row.
     */
    public synchronized ArrayList<LocationEntity> queryUnsentLocations(int limit) {
        ArrayList<LocationEntity> locations = new ArrayList<>();
        Cursor c;
        if (limit != -1) {
            c = database.rawQuery(String.format(Locale.US, "SELECT * FROM locations WHERE (flags&%d)=%d LIMIT ?",
                    1, 0), new String[]{String.valueOf(limit)});
        } else {
            c = database.rawQuery(String.format(Locale.US, "SELECT * FROM locations WHERE (flags&%d)=%d",
                    1, 0), null);
        }
        c.moveToFirst();
        while (!c.isAfterLast()) {
            locations.add(readLocation(c));
            c.moveToNext();
        }
        c.close();
        return locations;
    }

    /**
     * The cutoff is computed when the job runs on the executor, not when it is queued. Rows are
     * kept only if strictly newer than the cutoff. There is no flag filter, so status events come
     * back too, with a null location.
     */
    public synchronized void getLocationsSince(final long timeMillis, final LocationsCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<LocationEntity> locations = new ArrayList<>();
                Cursor c = database.rawQuery("SELECT * FROM locations WHERE device_time > ?",
                        new String[]{String.valueOf(System.currentTimeMillis() - timeMillis)});
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    locations.add(readLocation(c));
                    c.moveToNext();
                }
                c.close();
                callback.onLocations(locations);
            }
        });
    }

    /**
     * Writes only the flags column, by id. result counts rows left unchanged: for example, 5
     * entities with 4 rows updated leave 1 and log a warning. Listeners are told about every
     * entity, even one whose update matched no row.
     */
    public synchronized void updateLocations(List<LocationEntity> locations) {
        int result = locations.size();
        ContentValues values = new ContentValues();
        for (LocationEntity entity : locations) {
            String where = "_id=" + entity.getId();
            values.clear();
            values.put("flags", entity.getFlags());
            result -= database.update("locations", values, where, null);
            for (LocationListener listener : listeners) {
                listener.onLocationUpdated(entity);
            }
        }
        if (result != 0) {
            logger.warn("not all locations were updated: " + locations.size() + " " + result);
        }
        // Throttles deleteOldLocations to at most once per hour across calls.
        if (lastCleanupTime < (System.currentTimeMillis() - CLEANUP_THRESHOLD)) {
            deleteOldLocations();
            lastCleanupTime = System.currentTimeMillis();
        }
    }

    public interface ClearCallback {
        void onCleared();
    }

    /**
     * Deletes every row, status events included; the callback, if given, runs on the executor
     * thread.
     */
    public synchronized void clearLocations(final ClearCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                database.delete("locations", null, null);
                if (callback != null) callback.onCleared();
            }
        });
    }

    private LocationEntity readLocation(Cursor cursor) {
        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String provider = cursor.getString(cursor.getColumnIndex("provider"));
        byte[] lbsData = cursor.getBlob(cursor.getColumnIndex("lbs"));
        Long time = cursor.getLong(cursor.getColumnIndex("time"));
        Long deviceTime = cursor.getLong(cursor.getColumnIndex("device_time"));
        Double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
        Double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
        Double altitude = cursor.getDouble(cursor.getColumnIndex("altitude"));
        Float speed = cursor.getFloat(cursor.getColumnIndex("speed"));
        Float bearing = cursor.getFloat(cursor.getColumnIndex("bearing"));
        Float accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
        Integer flags = cursor.getInt(cursor.getColumnIndex("flags"));
        String paramsJson = cursor.getString(cursor.getColumnIndex("params_json"));
        int battery = cursor.getInt(cursor.getColumnIndex("battery"));
        String image = cursor.getString(cursor.getColumnIndex("image"));
        String statusesJson = cursor.getString(cursor.getColumnIndex("column_statuses_json"));
        int mockLocation = -1;
        // If the column were missing, getColumnIndex would return -1 and getInt would throw; the
        // catch then leaves the value at -1.
        try {
            mockLocation = cursor.getInt(cursor.getColumnIndex("column_mock_location"));
        } catch (Exception e) {
        }
        Location location = null;
        // A Location is rebuilt only when lat or lon is non-zero, so a row at exactly 0,0 comes
        // back with a null location, as a status event does.
        if (lat != 0.0 || lon != 0.0) {
            location = new Location(provider);
            location.setTime(time);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAltitude(altitude);
            location.setSpeed(speed);
            location.setBearing(bearing);
            location.setAccuracy(accuracy);
        }
        return new LocationEntity(id, location, deviceTime, flags, lbsData, paramsJson, battery,
                image == null ? null : new File(image), statusesJson, mockLocation);
    }

    /**
     * Finds rows with bit 512 set and clears both that bit and bit 1 (513 = 512 + 1), so these
     * rows match queryUnsentLocations again. updateLocations then writes the flags and notifies
     * listeners.
     */
    public void requeueLocations() {

        Cursor cursor = database.rawQuery(String.format(Locale.US, "SELECT * FROM locations WHERE (flags&%d)=%d",
                512,
                512), null);


        if (cursor.moveToFirst()) {
            List<LocationEntity> entities = new ArrayList<>();
            do {
                LocationEntity entity = readLocation(cursor);
                entity.removeFlags(513);
                entities.add(entity);
            } while (cursor.moveToNext());

            updateLocations(entities);
        }
        cursor.close();
    }

    public void deleteExpiredLocations() {
        // 2592000000 ms is 30 days. Rows older than that with bit 1 set are deleted, but the
        // newest row by _id is always kept, even when it matches.
        int deletedMessagesCount = database.delete("locations",
                "device_time<" + (System.currentTimeMillis() - 2592000000L)
                        + " AND (flags&1)=1"
                        + " AND _id NOT IN (SELECT _id FROM locations ORDER BY _id DESC LIMIT 1)", null);
        logger.info("Notifications DB Clearing out of date messages, deleted " + deletedMessagesCount+" messages");
    }

}
