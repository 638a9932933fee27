/*
 * Carries a TimeMode and a timestamp as a Parcelable. writeToParcel and the private Parcel
 * constructor must keep the same order, mode as a Serializable and then dateTime as a long,
 * because the Parcel is read back by position.
 */
package com.branevia.mobile.transit.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteTimeSettings implements Parcelable {
    TimeMode mode;
    Long dateTime;

    public RouteTimeSettings(TimeMode mode, Long dateTime) {
        this.mode = mode;
        this.dateTime = dateTime;
    }

    public TimeMode getMode() {
        return mode;
    }

    public void setMode(TimeMode mode) {
        this.mode = mode;
    }

    public Long getDateTime() {
        return dateTime;
    }

    public void setDateTime(Long dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mode);
        // writeLong unboxes dateTime, so it must be non-null when the object is parcelled.
        dest.writeLong(dateTime);
    }

    public static final Creator<RouteTimeSettings> CREATOR = new Creator<RouteTimeSettings>() {
        @Override
        public RouteTimeSettings createFromParcel(Parcel in) {
            return new RouteTimeSettings(in);
        }

        @Override
        public RouteTimeSettings[] newArray(int size) {
            return new RouteTimeSettings[size];
        }
    };

    private RouteTimeSettings(Parcel parcel) {
        this.mode = (TimeMode) parcel.readSerializable();
        // The long is boxed back into Long, so a restored instance always has a non-null dateTime.
        this.dateTime = parcel.readLong();
    }
}
