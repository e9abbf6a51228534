/*
 * Makes a photo's id, path and text travel through a Parcel: writeToParcel writes the three
 * strings and CREATOR reads them back into a new Photo in the same order.
 */
package com.github.quarevan.selectimages.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 照片.
 */
public class Photo extends Bean implements Parcelable {

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            Photo photo = new Photo();
            // Reads must follow the order id, path, text used in writeToParcel; changing either
            // side alone would put values into the wrong fields.
            photo.id = in.readString();
            photo.path = in.readString();
            photo.text = in.readString();
            return photo;
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(path);
        dest.writeString(text);
    }
}
