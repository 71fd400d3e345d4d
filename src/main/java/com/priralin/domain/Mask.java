package com.priralin.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mask whose thumbnail URL is built from its id rather than stored.
 */
public class Mask {

    /**
     * JSON config
     */
    private static final String JSON_MASK_ID = "id";
    /**
     * The dot is part of a literal key name, not a nested path.
     */
    private static final String JSON_MASK_LAST_IMAGE_UPDATE = "image.update";

    /**
     * Thumbnail url
     */
    private static final String COA_MASK_THUMBNAIL_URL_PREFIX = "http://assets.cdn-host.example";
    private static final String COA_MASK_THUMBNAIL_URL_SUFFIX = "discover-thumb.png";

    private String id;
    private String thumbnailUrl;
    /**
     * 0 means no image update time is known. The id-only constructor keeps this value.
     */
    private long lastUpdateInMillis = 0;

    /**
     * Contructor
     *
     * @param maskId maskId with the mask info
     */
    public Mask(String maskId) {
        this.id = maskId;
        this.thumbnailUrl = getThumbnailUrlFromMaskId(maskId);
    }

    /**
     * Contructor
     *
     * @param json JSON object with the mask info
     */
    public Mask(JSONObject json) throws JSONException {
        this.id = json.getString(JSON_MASK_ID);
        // The thumbnail is never serialized; it is rebuilt from the id each time, so toJSON writes
        // only id and update time.
        this.thumbnailUrl = getThumbnailUrlFromMaskId(this.id);
        // Required; a missing key throws JSONException.
        this.lastUpdateInMillis = json.getLong(JSON_MASK_LAST_IMAGE_UPDATE);
    }

    /**
     * @return the mask id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the mask thumbnail url
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * @return the mask last image update time in milliseconds
     */
    public long getLastUpdateInMillis() {
        return lastUpdateInMillis;
    }

    /**
     * Set last update date in milliseconds
     */
    public void setLastUpdateInMillis(long lastUpdateInMillis) {
        this.lastUpdateInMillis = lastUpdateInMillis;
    }

    /**
     * @return the thumbnail url for the given mask id
     */
    private String getThumbnailUrlFromMaskId(String maskId) {
        // Example: id "abc" gives the prefix followed by "/abc-discover-thumb.png".
        return COA_MASK_THUMBNAIL_URL_PREFIX + '/' + maskId + '-' + COA_MASK_THUMBNAIL_URL_SUFFIX;
    }

    /**
     * @return the JSON object containing the mask info
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_MASK_ID, this.getId());
        json.put(JSON_MASK_LAST_IMAGE_UPDATE, this.getLastUpdateInMillis());
        return json;
    }

}
