/*
 * Immutable connection parameters that travel between components as a Parcelable. writeToParcel
 * and the Parcel constructor must keep the same order: host, port, unique id, password, crc, then
 * a two-element boolean array with the roaming flag first and the secure flag second.
 */
package com.jalberix.wiatag.core.connection;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionSettings implements Parcelable {

    /**
     * Parcel uses CREATOR to rebuild instances and typed arrays on the receiving side.
     */
    public static final Creator<ConnectionSettings> CREATOR = new Creator() {
        @Override
        public ConnectionSettings createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int i) {
            return newArrayOf(i);
        }


        public ConnectionSettings readFromParcel(Parcel source) {
            return new ConnectionSettings(source);
        }

        public ConnectionSettings[] newArrayOf(int size) {
            return new ConnectionSettings[size];
        }
    };

    public final String host;
    public final int port;
    public final boolean roamingAllowed;
    public final String uniqueId;
    public final String password;
    public final boolean secure;
    public final int crc;

    /**
     * The argument order differs from the parcel order: uniqueId and password come before the two
     * flags, and crc comes last.
     */
    public ConnectionSettings(String host, int port, String uniqueId, String password, boolean roamingAllowed, boolean secure, int crc) {
        super();
        this.host = host;
        this.port = port;
        this.uniqueId = uniqueId;
        this.password = password;
        this.roamingAllowed = roamingAllowed;
        this.secure = secure;
        this.crc = crc;
    }

    ConnectionSettings(Parcel source) {
        this.host = source.readString();
        this.port = source.readInt();
        this.uniqueId = source.readString();
        this.password = source.readString();
        this.crc = source.readInt();
        // readBooleanArray fills an array the caller sizes, so its length must equal the two
        // values written.
        boolean[] booleans = new boolean[2];
        source.readBooleanArray(booleans);
        this.roamingAllowed = booleans[0];
        this.secure = booleans[1];
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.host);
        dest.writeInt(this.port);
        dest.writeString(this.uniqueId);
        dest.writeString(this.password);
        dest.writeInt(this.crc);
        dest.writeBooleanArray(new boolean[]{this.roamingAllowed, this.secure});
    }
}
