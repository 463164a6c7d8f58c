/*
 * Holds an article: its author and edit data, timestamps, localized title and body maps, tag
 * counts and media fields. Setters return this so calls can be chained. Read-only helpers pick a
 * title or body for a locale, take the newer of the two timestamps, decide current visibility and
 * sum the tag counts with a cached total. Parceling carries only the hero image, its caption and
 * the key, so every other field is at its default after a round trip.
 */
package de.lanbevan.multioberhausen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.a.f_2;
import com.google.firebase.a.h_2;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

@h_2
public class Article implements Parcelable {

    private String key;
    private String author;
    private String authorEdit;
    private String restrictTo;
    private long   timestamp;
    private long   timestampEdit;
    private long   visibleFrom;
    private Map<String, String> title;
    private Map<String, String> body;
    private Map<String, Long>   tags;

    private boolean visible    = false;
    /**
     * Cache for getTagSum. A value of 0 means "not computed yet", which setTags restores.
     */
    private long    tagSum     = 0;
    private String  videoUrl;
    private String  heroImage;
    private String  heroImageCaption;
    private String  galleryId;

    @f_2
    public String getKey() {
        return key;
    }

    @f_2
    public Article setKey(String key) {
        this.key = key;
        return this;
    }

    public String getAuthor() {
        return author;
    }

    public Article setAuthor(String author) {
        this.author = author;
        return this;
    }

    public String getAuthorEdit() {
        return authorEdit;
    }

    public Article setAuthorEdit(String authorEdit) {
        this.authorEdit = authorEdit;
        return this;
    }

    public String getRestrictTo() {
        return restrictTo;
    }

    public Article setRestrictTo(String restrictTo) {
        this.restrictTo = restrictTo;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Article setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getTimestampEdit() {
        return timestampEdit;
    }

    public Article setTimestampEdit(long timestampEdit) {
        this.timestampEdit = timestampEdit;
        return this;
    }

    @f_2
    public long getNewestTimestamp() {
        // On a tie, or when there was no edit (timestampEdit 0), this returns timestamp.
        return this.timestampEdit > this.timestamp ? this.timestampEdit : this.timestamp;
    }

    @f_2
    public boolean isCurrentlyVisible() {
        // visibleFrom may lie up to 10 minutes in the future and still count. Example: a start 5
        // minutes from now is visible, 15 minutes from now is not. restrictTo must be null or
        // exactly "mobile".
        return visible &&
               visibleFrom < System.currentTimeMillis() + 10 * 60 * 1000 &&
               (restrictTo == null || "mobile".equals(restrictTo));
    }

    public long getVisibleFrom() {
        return visibleFrom;
    }

    public Article setVisibleFrom(long visibleFrom) {
        this.visibleFrom = visibleFrom;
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

    public Map<String, String> getTitle() {
        return title;
    }

    public Article setTitle(Map<String, String> title) {
        this.title = title;
        return this;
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

    public Map<String, String> getBody() {
        return body;
    }

    public Article setBody(Map<String, String> body) {
        this.body = body;
        return this;
    }

    @f_2
    public Set<String> getTagSet() {
        // Returns the key view of the tags map itself, so tags must be set before this is called.
        return tags.keySet();
    }

    public long getTagSum() {
        // Example: tags {a=2, b=3} sums to 5, which is cached. A map whose counts truly add up to
        // 0 is summed again on every call.
        if (tags == null || tags.isEmpty())
            return 0;

        if (tagSum == 0)
            for (long cur : tags.values())
                tagSum += cur;
        return tagSum;
    }

    public Map<String, Long> getTags() {
        return tags;
    }

    public Article setTags(Map<String, Long> tags) {
        this.tags = tags;
        // Resets the cached sum so the next getTagSum recomputes it from the new map.
        this.tagSum = 0;
        return this;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public Article setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        return this;
    }

    public String getHeroImage() {
        return heroImage;
    }

    public Article setHeroImage(String heroImage) {
        this.heroImage = heroImage;
        return this;
    }

    public String getHeroImageCaption() {
        return heroImageCaption;
    }

    public Article setHeroImageCaption(String heroImageCaption) {
        this.heroImageCaption = heroImageCaption;
        return this;
    }

    public String getGalleryId() {
        return galleryId;
    }

    public Article setGalleryId(String galleryId) {
        this.galleryId = galleryId;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public Article setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only these three fields. The Parcel constructor below must read them in exactly
        // this order.
        dest.writeString(this.heroImage);
        dest.writeString(this.heroImageCaption);
        dest.writeString(this.key);
    }

    public Article() {
    }

    /**
     * Fields not written by writeToParcel keep their defaults, e.g. visible is false and title is
     * null.
     */
    protected Article(Parcel in) {
        this.heroImage = in.readString();
        this.heroImageCaption = in.readString();
        this.key = in.readString();
    }

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel source) {
            return new Article(source);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
