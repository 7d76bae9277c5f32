package io.branch.referral.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Branch SDK's link properties, with the member names as the app calls them:
 * the channel, the feature and control parameters of a link.
 */
public class LinkProperties {

    final Map<String, String> fields = new LinkedHashMap<String, String>();

    /** The channel. */
    public LinkProperties b(String channel) {
        fields.put("channel", channel);
        return this;
    }

    /** The feature. */
    public LinkProperties a(String feature) {
        fields.put("feature", feature);
        return this;
    }

    /** A control parameter. */
    public LinkProperties a(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
