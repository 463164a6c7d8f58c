/*
 * Holds a comment's key, uid, author, text, timestamp and color. The color is stored as a hex
 * string and turned back into an opaque color int on demand. Setters return this for chaining.
 * Parceling writes and reads all six fields in one fixed order.
 */
package de.lanbevan.multioberhausen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.a.f_2;
import com.google.firebase.a.h_2;

@h_2
public class Comment implements Parcelable {

    private String key;
    private String uid;
    private String author;
    private String text;
    private long timestamp;
    private String color;

    @f_2
    public String getKey() {
        return key;
    }

    public Comment setKey(String key) {
        this.key = key;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public Comment setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getColor() {
        return color;
    }

    @f_2
    public int getColorInt() {
        if (color == null || "".equals(color))
            return 0;
        // force the alpha to opaque, the stored alpha value is ignored
        return 0xff000000 | (int) Long.parseLong(color, 16);
    }

    public Comment setAuthor(String author) {
        this.author = author;
        return this;
    }

    public Comment setText(String text) {
        this.text = text;
        return this;
    }

    public Comment setColor(int value) {
        // We ignore the alpha value anyway
        color = Integer.toHexString(value);
        return this;
    }

    public Comment() {
        // Default constructor required for deserialization from the database
    }

    /**
     * Keeps the text and stamps the comment with the current time in milliseconds.
     */
    public Comment(String text) {
        this.text = text;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these fields in the same order, so both lists must change
        // together.
        dest.writeString(this.key);
        dest.writeString(this.uid);
        dest.writeString(this.author);
        dest.writeString(this.text);
        dest.writeLong(this.timestamp);
        dest.writeString(this.color);
    }

    protected Comment(Parcel in) {
        this.key = in.readString();
        this.uid = in.readString();
        this.author = in.readString();
        this.text = in.readString();
        this.timestamp = in.readLong();
        this.color = in.readString();
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
