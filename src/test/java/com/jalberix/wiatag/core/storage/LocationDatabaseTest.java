/*
 * Checks LocationDatabase as reached through getInstance. Inserted rows come back from
 * queryUnsentLocations until flag 1 is added and written back with updateLocations. A store file
 * at schema version 5 opens with its row kept, and new rows keep fields that the old table had no
 * columns for.
 */
package com.jalberix.wiatag.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Parcel;
import android.util.Pair;

import com.jalberix.wiatag.TestSupport;
import com.jalberix.wiatag.core.model.LocationEntity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationDatabaseTest {

    @Before
    public void setUp() {
        // Resets static state before each test; both tests reach the database only through
        // getInstance.
        TestSupport.resetStatics();
    }

    @Test
    public void storesRowsUnsentThenMarksThemSent() {
        long now = System.currentTimeMillis();
        LocationDatabase database = LocationDatabase.getInstance(RuntimeEnvironment.getApplication());
        Location fix = new Location("gps");
        fix.setLatitude(53.9);
        fix.setLongitude(27.56);
        fix.setTime(now);
        LocationEntity position = new LocationEntity(fix, now, 80, null, Pair.create("status", "Busy"), 2, 1, null);
        LocationEntity message = new LocationEntity(null, now, -1, null, null, -1, -1, null);
        message.setFlags(8);
        message.addTextParameter("text", "hello");
        database.insertLocation(position);
        database.insertLocation(message);

        // Queried with -1, both inserted rows come back, the position first and the message
        // second, as the index checks rely on.
        List<LocationEntity> unsent = database.queryUnsentLocations(-1);
        assertEquals(2, unsent.size());
        assertEquals(53.9, unsent.get(0).getLocation().getLatitude(), 1e-9);
        assertEquals(27.56, unsent.get(0).getLocation().getLongitude(), 1e-9);
        assertTrue(unsent.get(0).hasFlag(2));
        // a stored row passed on in a Parcel keeps its statuses and mock-location value
        Parcel parcel = Parcel.obtain();
        unsent.get(0).writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        LocationEntity passed = LocationEntity.CREATOR.createFromParcel(parcel);
        assertEquals(position.getStatusesJson(), passed.getStatusesJson());
        assertEquals(1, passed.getMockLocation());
        assertEquals("hello", unsent.get(1).getTextParameter("text"));
        assertEquals(8, unsent.get(1).getFlags());

        // Adding flag 1 and writing the rows back is what takes them out of the unsent query, as
        // the empty result below shows.
        for (LocationEntity entity : unsent) {
            entity.addFlags(1);
        }
        database.updateLocations(unsent);

        assertEquals(0, database.queryUnsentLocations(-1).size());
        // Looking the message up again by the id it got on insert confirms that flag 1 was stored
        // in the database, not only set on the object.
        assertTrue(database.findLocationById(message.getId()).hasFlag(1));
    }

    @Test
    public void opensAVersion5StoreKeepingItsRowsAndStoresTheNewColumns() {
        Application app = RuntimeEnvironment.getApplication();
        // The databases directory may not exist yet under the test runner, so it is created before
        // the file is opened directly.
        app.getDatabasePath("wiatag.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wiatag.db"), null);
        // This table has no columns for statuses or the mock-location value, which the row
        // inserted after the upgrade carries.
        old.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider TEXT, lbs BLOB, time INTEGER,"
                + " device_time INTEGER, lat REAL, lon REAL, altitude REAL, speed REAL, bearing REAL, accuracy REAL, flags INTEGER)");
        old.execSQL("INSERT INTO locations (provider, time, device_time, lat, lon, flags) VALUES ('gps', 1000, 1000, 53.9, 27.56, 0)");
        // Version 5 marks the file as an older schema for getInstance to open.
        old.setVersion(5);
        old.close();

        LocationDatabase database = LocationDatabase.getInstance(app);
        LocationEntity status = new LocationEntity(new Location("gps"), 2000, 80, null, Pair.create("status", "Busy"), -1, 1, null);
        database.insertLocation(status);

        List<LocationEntity> unsent = database.queryUnsentLocations(-1);
        // The old row keeps its coordinates and comes first. The new row comes second with its
        // statuses and mock-location value 1 intact.
        assertEquals(2, unsent.size());
        assertEquals(53.9, unsent.get(0).getLocation().getLatitude(), 1e-9);
        assertEquals(status.getStatusesJson(), unsent.get(1).getStatusesJson());
        assertEquals(1, unsent.get(1).getMockLocation());
    }
}
