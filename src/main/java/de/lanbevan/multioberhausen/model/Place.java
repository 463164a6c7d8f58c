/*
 * Models a place with a key, a location string, a web and image value, transit links and localized
 * title and body maps. Setters return this for chaining. getTitleForLocale and getBodyForLocale
 * choose text by the locale's language. Parceling writes each map as its size followed by its
 * entries, and the Parcel constructor rebuilds them in the same order.
 */
package de.lanbevan.multioberhausen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.a.f_2;
import com.google.firebase.a.h_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@h_2
public class Place implements Parcelable {

    private String key;
    private String location;
    private String web;
    private String image;
    private Map<String, Link>   transit;
    private Map<String, String> title;
    private Map<String, String> body;

    @f_2
    public String getKey() {
        return key;
    }

    public Place setKey(String key) {
        this.key = key;
        return this;
    }

    @f_2
    public String getTitleForLocale(Locale locale) {
        if (title == null || title.isEmpty())
            return "";
        else if (title.size() == 1)
            return (String) title.values().toArray()[0];

        String result = title.get(locale.getLanguage());
        if (result == null)
            return (String) title.values().toArray()[0];
        else
            return result;
    }

    @f_2
    public String getBodyForLocale(Locale locale) {
        if (body == null || body.isEmpty())
            return "";
        else if (body.size() == 1)
            return (String) body.values().toArray()[0];

        String result = body.get(locale.getLanguage());
        if (result == null)
            return (String) body.values().toArray()[0];
        else
            return result;
    }

    public String getLocation() {
        return location;
    }

    public Place setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getWeb() {
        return web;
    }

    public Place setWeb(String web) {
        this.web = web;
        return this;
    }

    public String getImage() {
        return image;
    }

    public Place setImage(String image) {
        this.image = image;
        return this;
    }

    public Map<String, Link> getTransit() {
        return transit;
    }

    public Place setTransit(Map<String, Link> transit) {
        this.transit = transit;
        return this;
    }

    public Map<String, String> getTitle() {
        return title;
    }

    public Place setTitle(Map<String, String> title) {
        this.title = title;
        return this;
    }

    public Map<String, String> getBody() {
        return body;
    }

    public Place setBody(Map<String, String> body) {
        this.body = body;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.location);
        dest.writeString(this.web);
        dest.writeString(this.image);
        // Each map's size is read directly, so transit, title and body must all be non-null before
        // parceling.
        dest.writeInt(this.transit.size());
        for (Map.Entry<String, Link> entry : this.transit.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
        dest.writeInt(this.title.size());
        for (Map.Entry<String, String> entry : this.title.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeInt(this.body.size());
        for (Map.Entry<String, String> entry : this.body.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public Place() {}

    /**
     * Every map is rebuilt as a HashMap sized by the count that precedes its entries.
     */
    protected Place(Parcel in) {
        this.key = in.readString();
        this.location = in.readString();
        this.web = in.readString();
        this.image = in.readString();
        int transit_size = in.readInt();
        this.transit = new HashMap<>(transit_size);
        for (int i = 0; i < transit_size; i++) {
            String key = in.readString();
            // Uses Link's own class loader so the nested Parcelable can be instantiated while
            // unparceling.
            Link value = in.readParcelable(Link.class.getClassLoader());
            this.transit.put(key, value);
        }
        int title_size = in.readInt();
        this.title = new HashMap<>(title_size);
        for (int i = 0; i < title_size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.title.put(key, value);
        }
        int body_size = in.readInt();
        this.body = new HashMap<>(body_size);
        for (int i = 0; i < body_size; i++) {
            String key = in.readString();
            String value = in.readString();
            this.body.put(key, value);
        }
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
