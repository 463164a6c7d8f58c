/*
 * Holds the name and link of one transit stop and carries the pair across Android parcels.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, name then
 * link, because a Parcel is read back in sequence. The public no-argument constructor and the
 * setters that return this allow chained building, and ModelMappingTest reads a Link back from
 * database data through Place.getTransit.
 */
package de.lanbevan.multioberhausen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.a.h_2;

/**
 * A transit stop of a Place: its name and the link that opens it.
 */
@h_2
public class Link implements Parcelable {

    private String name;
    private String link;

    public String getName() {
        return name;
    }

    /**
     * Returns this so that setName and setLink can be chained on a new Link.
     */
    public Link setName(String name) {
        this.name = name;
        return this;
    }

    public String getLink() {
        return link;
    }

    public Link setLink(String link) {
        this.link = link;
        return this;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.link);
    }

    public Link() {
    }

    /**
     * Reads in the order writeToParcel wrote; swapping these two lines would swap name and link on
     * every parcelled Link.
     */
    protected Link(Parcel in) {
        this.name = in.readString();
        this.link = in.readString();
    }

    public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel source) {
            return new Link(source);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
}
