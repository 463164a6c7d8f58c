package de.lanbevan.multioberhausen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.a.f_2;
import com.google.firebase.a.h_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@h_2
public class GalleryImage implements Parcelable {
    private String url;
    private Map<String, String> caption;
    private String copyright;
    private long   date;

    @f_2
    public String getCaptionForLocale(Locale locale) {
        if (caption == null || caption.isEmpty())
            return "";
        else if (caption.size() == 1)
            return (String) caption.values().toArray()[0];

        String result = caption.get(locale.getLanguage());
        if (result == null)
            return (String) caption.values().toArray()[0];
        else
            return result;
    }

    public String getUrl() {
        return url;
    }

    public GalleryImage setUrl(String url) {
        this.url = url;
        return this;
    }

    public Map<String, String> getCaption() {
        return caption;
    }

    public GalleryImage setCaption(Map<String, String> caption) {
        this.caption = caption;
        return this;
    }

    public String getCopyright() {
        return copyright;
    }

    public GalleryImage setCopyright(String copyright) {
        this.copyright = copyright;
        return this;
    }

    public long getDate() {
        return date;
    }

    public GalleryImage setDate(long date) {
        this.date = date;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Example: two separate instances with the same url are equal. Two instances whose url is
        // null are equal only if they are the same object.
        return super.equals(o) || (o != null && o instanceof GalleryImage && getUrl() != null && getUrl().equals(((GalleryImage)o).getUrl()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        // A null caption is written as size 0, so it is read back as an empty map.
        // getCaptionForLocale returns "" in both cases.
        if (this.caption != null) {
            dest.writeInt(this.caption.size());
            for (Map.Entry<String, String> entry : this.caption.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeString(this.copyright);
        dest.writeLong(this.date);
    }

    public GalleryImage() {
    }

    protected GalleryImage(Parcel in) {
        this.url = in.readString();
        int caption_size = in.readInt();
        this.caption = new HashMap<>(caption_size);
        for (int i = 0; i < caption_size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.caption.put(key, value);
        }
        this.copyright = in.readString();
        this.date = in.readLong();
    }

    public static final Parcelable.Creator<GalleryImage> CREATOR = new Parcelable.Creator<GalleryImage>() {
        @Override
        public GalleryImage createFromParcel(Parcel source) {
            return new GalleryImage(source);
        }

        @Override
        public GalleryImage[] newArray(int size) {
            return new GalleryImage[size];
        }
    };
}
