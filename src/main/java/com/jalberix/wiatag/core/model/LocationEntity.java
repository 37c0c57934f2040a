/*
 * Holds one tracking record and carries it between Android components as a Parcelable: an optional
 * position fix, device time, battery level, a bit field of flags, serialized LBS records,
 * JSON-array strings of parameters and statuses, an image file and a mock-location marker. The
 * second constructor builds a record from live readings. The add*Parameter methods extend the
 * parameter string afterwards, and getTextParameter reads a text entry back. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order, because a parcel carries no
 * field names.
 */
package com.jalberix.wiatag.core.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.jalberix.wiatag.core.lbs.BinaryRecords;
import com.jalberix.wiatag.core.lbs.ByteEncoder;
import com.jalberix.wiatag.core.util.JsonHelpers;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationEntity implements Parcelable {

    /**
     * Android calls this to rebuild records from a parcel and to size arrays of them; creation
     * goes through the private Parcel constructor.
     */
    public static final Creator<LocationEntity> CREATOR = new Creator<LocationEntity>() {
        @Override
        public LocationEntity createFromParcel(Parcel in) {
            return new LocationEntity(in);
        }

        @Override
        public LocationEntity[] newArray(int size) {
            return new LocationEntity[size];
        }
    };

    private long id;

    private Location location;
    private long deviceTime = 0;
    /**
     * Bit field read and changed by the flag methods below. The second constructor sets bit 2 when
     * a location is present, and setLocation sets or clears it to match the new location.
     */
    private int flags = 0;

    private byte[] lbsData;
    private String paramsJson;
    private String statusesJson;
    /**
     * Stays -1 when the live-readings constructor gets a null location, because the mockLocation
     * argument is then ignored.
     */
    private int mockLocation = -1;
    private int battery;

    private File image = null;


    /**
     * Restores every field as given, including flags, so here no flag is derived from the
     * location.
     */
    public LocationEntity(long id, Location location, long deviceTime, int flags, byte[] lbsData, String paramsJson, int battery, File image,
                          String statusesJson, int mockLocation) {
        this.id = id;
        this.location = location;
        this.deviceTime = deviceTime;
        this.flags = flags;
        this.lbsData = lbsData;
        this.paramsJson = paramsJson;
        this.battery = battery;
        this.image = image;
        this.statusesJson = statusesJson;
        this.mockLocation = mockLocation;
    }

    /**
     * Builds a new record with id 0. A negative statusIndex adds no index entry and a null
     * beaconIndex adds no beacon parameter.
     */
    public LocationEntity(Location location, long deviceTime, int battery, BinaryRecords records, Pair<String, String> status,
                          int statusIndex, int mockLocation, Integer beaconIndex) {
        this.location = location;
        this.deviceTime = deviceTime;
        this.battery = battery;

        // flag 2 marks an entity that carries a location
        if(this.location != null) {
            addFlags(2);
            this.mockLocation = mockLocation;
        }

        // A null records leaves lbsData null, which writeToParcel writes and the Parcel
        // constructor reads back as null.
        if(records != null) {
            lbsData = records.serialize();
        }

        // add one status here
        if(status != null) {
            // Example: status ("s", "on") with statusIndex 3 yields a statuses array with a string
            // entry named s and an int entry named s_index with value 3.
            statusesJson = new JsonHelpers.JsonArrayBuilder().addString(status.first, status.second).getArray().toString();

            if(statusIndex >= 0) {
                statusesJson = new JsonHelpers.JsonArrayBuilder(statusesJson).addInt(status.first + "_index", statusIndex).getArray().toString();
            }
        }

        if(beaconIndex != null) {
            paramsJson = new JsonHelpers.JsonArrayBuilder(paramsJson).addInt("beacon", beaconIndex).getArray().toString();
        }
    }

    private LocationEntity(Parcel in) {
        id = in.readLong();
        // Reads must follow writeToParcel step for step; the class loader is passed so the
        // Location can be recreated.
        location = in.readParcelable(LocationEntity.class.getClassLoader());
        deviceTime = in.readLong();
        flags = in.readInt();
        lbsData = in.createByteArray();
        paramsJson = in.readString();
        battery = in.readInt();
        final String imagePath = in.readString();
        // The image travels as an absolute path string, with null meaning no image.
        image = imagePath == null ? null : new File(imagePath);
        statusesJson = in.readString();
        mockLocation = in.readInt();
    }

    /**
     * Each add method passes the current paramsJson to a builder, appends one entry or the given
     * array, and stores the builder's string back in paramsJson.
     */
    public void addTextParameter(String name, String value) {
        paramsJson = new JsonHelpers.JsonArrayBuilder(paramsJson).addString(name, value).getArray().toString();
    }

    public void addIntParameter(String name, int value) {
        paramsJson = new JsonHelpers.JsonArrayBuilder(paramsJson).addInt(name, value).getArray().toString();
    }

    public void addParameters(JSONArray paramsArray) {
        paramsJson = new JsonHelpers.JsonArrayBuilder(paramsJson).addAll(paramsArray).getArray().toString();
    }

    public void addBinaryParameter(String name, byte[] bytes) {
        // The bytes go through ByteEncoder first, so the parameter holds an encoded string rather
        // than raw bytes.
        paramsJson = new JsonHelpers.JsonArrayBuilder(paramsJson).addEncodedString(name, ByteEncoder.encode(bytes)).getArray().toString();
    }

    /**
     * Scans the parameter array for the first object whose type field t is 1 and whose name n
     * equals name, and returns its value v. The result is the empty string when nothing matches,
     * when parsing fails, or when an element is not an object (optJSONObject then yields null and
     * the next call throws). Callers therefore cannot tell a missing parameter from an empty one.
     */
    public String getTextParameter(String name) {
        try {
            JSONArray paramArray = new JSONArray(paramsJson);
            for(int i=0; i<paramArray.length(); i++) {
                JSONObject paramObject = paramArray.optJSONObject(i);

                final int type = paramObject.optInt("t", 0);
                final String paramName = paramObject.optString("n", "");

                if(type != 1 || !paramName.equals(name)) continue;

                return paramObject.optString("v", "");
            }
        } catch (Exception e) {
            // ignored
        }

        return "";
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Returns the primitive id boxed, so the result is never null.
     */
    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Keeps bit 2 in step with the location: set when a location is given, cleared when it is
     * null.
     */
    public void setLocation(Location location) {
        this.location = location;

        if(location != null) {
            addFlags(2);
        } else {
            removeFlags(2);
        }
    }

    public long getDeviceTime() {
        return deviceTime;
    }

    public int getFlags() {
        return flags;
    }

    public String getStatusesJson() {
        return statusesJson;
    }

    public void addFlags(int _flags) {
        flags |= _flags;
    }

    public void removeFlags(int _flags) {
        flags &= ~_flags;
    }

    /**
     * True only if every requested bit is set, while hasFlag below needs just one. Example: with
     * flags 6, hasFlags(6) is true, hasFlags(3) is false and hasFlag(3) is true.
     */
    public boolean hasFlags(int _flags) {
        return (flags & _flags) == _flags;
    }

    public boolean hasFlag(int _flag) {
        return (_flag & flags) != 0;
    }

    public void setFlags(int _flags) {
        this.flags = _flags;
    }

    public byte[] getLbsData() {
        return lbsData;
    }

    public String getParamsJson() {
        return paramsJson;
    }

    public File getImage() {
        return image;
    }

    public void setImage(File image) {
        this.image = image;
    }

    public int getMockLocation() {
        return mockLocation;
    }

    public void setMockLocation(int mockLocation) {
        this.mockLocation = mockLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeParcelable(location, 0);
        dest.writeLong(deviceTime);
        // The flags parameter shadows the field, so this.flags is needed to write the record's own
        // bit field.
        dest.writeInt(this.flags);
        dest.writeByteArray(lbsData);
        dest.writeString(paramsJson);
        dest.writeInt(battery);
        dest.writeString(image == null ? null : image.getAbsolutePath());
        dest.writeString(statusesJson);
        dest.writeInt(mockLocation);
    }
}
