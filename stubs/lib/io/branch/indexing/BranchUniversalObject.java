package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Branch SDK's content object, with the member names as the app calls them. A
 * link is built without network: the long form of a Branch link, its query carrying the object's
 * and the link's fields.
 */
public class BranchUniversalObject {

    public enum CONTENT_INDEX_MODE {PUBLIC, PRIVATE}

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    /** The canonical identifier. */
    public BranchUniversalObject a(String canonicalId) {
        fields.put("$canonical_identifier", canonicalId);
        return this;
    }

    /** The title. */
    public BranchUniversalObject b(String title) {
        fields.put("$og_title", title);
        return this;
    }

    /** The description. */
    public BranchUniversalObject c(String description) {
        fields.put("$og_description", description);
        return this;
    }

    /** The image. */
    public BranchUniversalObject d(String imageUrl) {
        fields.put("$og_image_url", imageUrl);
        return this;
    }

    /** The index mode. */
    public BranchUniversalObject a(CONTENT_INDEX_MODE mode) {
        fields.put("$publicly_indexable", String.valueOf(mode == CONTENT_INDEX_MODE.PUBLIC));
        return this;
    }

    /** A metadata field. */
    public BranchUniversalObject a(String key, String value) {
        fields.put(key, value);
        return this;
    }

    /** Builds the link and hands it to the callback. */
    public void a(Context context, LinkProperties properties, Branch.b callback) {
        Uri.Builder link = Uri.parse("https://" + context.getPackageName() + ".app.link/a/key").buildUpon();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            link.appendQueryParameter(field.getKey(), field.getValue());
        }
        for (Map.Entry<String, String> field : properties.getFields().entrySet()) {
            link.appendQueryParameter(field.getKey(), field.getValue());
        }
        callback.a(link.build().toString(), null);
    }
}
