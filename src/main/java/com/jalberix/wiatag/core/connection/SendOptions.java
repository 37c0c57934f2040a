/*
 * Holds the switches that choose which optional fields go into a sent track packet, along with a
 * status index, an optional name/value pair and a mutable pending mark, and carries them across
 * Android Parcels. writeToParcel and the Parcel constructor must agree on order: a seven-entry
 * boolean array, then a two-entry string array, then an int.
 */
package com.jalberix.wiatag.core.connection;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

public class SendOptions implements Parcelable {
	public final boolean useLbs ;
	public final boolean useProvider;
	public final boolean useAccuracy;
	public final boolean useBattery;
	public final Pair<String, String> extraParam;
	public final boolean useStatuses;
	public final boolean useMockLocation;
	public final int statusIndex;
    /**
     * The only mutable field. The public constructor leaves it false, so only setPending or a
     * parcel can make it true.
     */
    private boolean pending;


	/**
	 * A null statusIndex is stored as -1.
	 */
	public SendOptions(
		boolean useLbs,
		boolean useProvider,
		boolean useAccuracy,
		boolean useBattery,
		Pair<String, String> extraParam,
		Integer statusIndex,
		boolean useStatuses,
		boolean useMockLocation) {
		this.useLbs = useLbs;
		this.useProvider = useProvider;
		this.useAccuracy = useAccuracy;
		this.useBattery = useBattery;
		this.extraParam = extraParam;
		this.useStatuses= useStatuses;
        this.useMockLocation = useMockLocation;
		if (statusIndex == null) {
			this.statusIndex = -1;
		} else {
			this.statusIndex = statusIndex;
		}
	}

	SendOptions(Parcel in) {
		// Indexes 0 to 5 follow the order of the final flags in writeToParcel, and index 6 is
		// pending. Reordering the array in one place without the other shifts every flag.
		boolean[] boolArray = new boolean[7];
		in.readBooleanArray(boolArray);

		String[] extraParamStringArray = new String[2];
		in.readStringArray(extraParamStringArray);

		this.useLbs = boolArray[0];
		this.useProvider = boolArray[1];
		this.useAccuracy = boolArray[2];
		this.useBattery = boolArray[3];
		this.useStatuses = boolArray[4];
		this.useMockLocation = boolArray[5];
		this.pending = boolArray[6];
		// statusIndex was written plus one, so the default -1 travels as 0 and is restored here.
		this.statusIndex = in.readInt() - 1;

		// A pair is rebuilt only when both strings come back non-null, so a pair written with
		// either half null is restored as null.
		if (extraParamStringArray[0] != null && extraParamStringArray[1] != null) {
			this.extraParam = new Pair<String, String>(extraParamStringArray[0], extraParamStringArray[1]);
		} else {
			this.extraParam = null;
		}
	}

	public void setPending(boolean pending) {
	    this.pending = pending;
    }

    public boolean getPending() {
	    return this.pending;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[]{useLbs, useProvider, useAccuracy, useBattery, useStatuses, useMockLocation, pending});
		if (this.extraParam != null){
			dest.writeStringArray(new String[] {extraParam.first, extraParam.second});
		} else {
			// Two nulls keep the array at length two, so the reader's fixed two-entry array still
			// lines up with the int that follows.
			dest.writeStringArray(new String[] {null, null});
		}
		dest.writeInt(statusIndex + 1);
	}

	public static final Parcelable.Creator<SendOptions> CREATOR = new Parcelable.Creator<SendOptions>() {
		public SendOptions createFromParcel(Parcel in) {
			return new SendOptions(in);
		}

		public SendOptions[] newArray(int size) {
			return new SendOptions[size];
		}
	};
}
