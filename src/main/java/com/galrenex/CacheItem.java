/*
 * Holds one entry's path, status, byte count and availability in package-visible fields that
 * AudioCacheMap and AudioCacheSaver read and change directly. empty() returns a new neutral item
 * on each call. The parcel form writes the path, the status name, the byte count and availability
 * as an int. CREATOR reads them back in that order and turns the name back into a CacheStatus with
 * valueOf.
 */
package com.galrenex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache entry: where the file is, its status, its size in bytes and whether it is on disk.
 */
public class CacheItem implements Parcelable {
    String path;
    CacheStatus status;
    int bytesTotal;
    boolean available;

    CacheItem(String path, CacheStatus status, int bytesTotal, boolean available) {
        this.path = path;
        this.status = status;
        this.bytesTotal = bytesTotal;
        this.available = available;
    }

    public static CacheItem empty() {
        return new CacheItem("", CacheStatus.NONE, 0, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(status.name());
        dest.writeInt(bytesTotal);
        dest.writeInt(available ? 1 : 0);
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in.readString(), CacheStatus.valueOf(in.readString()), in.readInt(), in.readInt() != 0);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
