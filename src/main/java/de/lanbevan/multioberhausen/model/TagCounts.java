/*
 * Wraps a single map from String keys to Long values, exposed through a getter and a chaining
 * setter.
 */
package de.lanbevan.multioberhausen.model;

import com.google.firebase.a.h_2;

import java.util.Map;

@h_2
public class TagCounts {

    private Map<String, Long> tags;

    public Map<String, Long> getTags() {
        return tags;
    }

    public TagCounts setTags(Map<String, Long> tags) {
        this.tags = tags;
        return this;
    }
}
