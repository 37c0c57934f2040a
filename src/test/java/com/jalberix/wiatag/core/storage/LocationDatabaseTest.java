package com.jalberix.wiatag.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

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
        LocationEntity position = new LocationEntity(fix, now, 80, null, null, -1, -1, null);
        LocationEntity message = new LocationEntity(null, now, -1, null, null, -1, -1, null);
        message.setFlags(8);
        message.addTextParameter("text", "hello");
        database.insertLocation(position);
        database.insertLocation(message);

        List<LocationEntity> unsent = database.queryUnsentLocations(-1);
        assertEquals(2, unsent.size());
        assertEquals(53.9, unsent.get(0).getLocation().getLatitude(), 1e-9);
        assertEquals(27.56, unsent.get(0).getLocation().getLongitude(), 1e-9);
        assertTrue(unsent.get(0).hasFlag(2));
        assertEquals("hello", unsent.get(1).getTextParameter("text"));
        assertEquals(8, unsent.get(1).getFlags());

        for (LocationEntity entity : unsent) {
            entity.addFlags(1);
        }
        database.updateLocations(unsent);

        assertEquals(0, database.queryUnsentLocations(-1).size());
        assertTrue(database.findLocationById(message.getId()).hasFlag(1));
    }
}
