package com.priralin.domain;

import com.priralin.sdk.COAExperienceInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One experience, built either from SDK info or from stored JSON. Only the JSON form keeps a last
 * scan date across saves.
 */
public class Experience {

    /**
     * JSON config
     */
    private static final String JSON_EXPERIENCE_ID = "id";
    private static final String JSON_EXPERIENCE_TITLE = "title";
    private static final String JSON_EXPERIENCE_SUBTITLE = "subtitle";
    private static final String JSON_EXPERIENCE_THUMBNAIL = "thumbnail_url";
    /**
     * Key names must match stored data exactly; the thumbnail key is snake case while the others
     * are camel case.
     */
    private static final String JSON_EXPERIENCE_LAST_SCAN_DATE = "lastScanDate";
    private static final String JSON_EXPERIENCE_DRAFT = "draft";
    private static final String JSON_EXPERIENCE_FAVORITE = "favorite";

    private String id;
    private String title;
    private String subtitle;
    private String thumbnailUrl;
    private Date lastScanDate;
    private boolean draft;

    /**
     * @return the experience id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the experience title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the experience subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * @return the experience thumbnail url
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * @return the experience last scan date
     */
    public Date getLastScanDate() {
        return lastScanDate;
    }

    /**
     * set the current date as the last scan date
     */
    public void updateLastScanDate() {
        // Resets the last scan date to the current time.
        this.lastScanDate = new Date();
    }

    /**
     * @return whether the experience is a draft
     */
    public boolean isDraft() {
        return this.draft;
    }

    /**
     * Contructor
     *
     * @param coaExperienceInfo CoaExperienceInfo with the experience info
     */
    public Experience(COAExperienceInfo coaExperienceInfo) {
        // The SDK info gives no scan date here, so creation time is used.
        this.id = coaExperienceInfo.id;
        this.title = coaExperienceInfo.title;
        this.subtitle = coaExperienceInfo.subtitle;
        this.lastScanDate = new Date();
        this.thumbnailUrl = coaExperienceInfo.thumbnailUrl;
        this.draft = coaExperienceInfo.draft;
    }

    /**
     * Contructor
     *
     * @param json JSON object with the experience info
     */
    public Experience(JSONObject json) throws JSONException {
        // id and title are required and throw when missing. lastScanDate defaults to now and is
        // replaced only if a stored value exists.
        this.id = json.getString(JSON_EXPERIENCE_ID);
        this.title = json.getString(JSON_EXPERIENCE_TITLE);
        this.lastScanDate = new Date();
        // Optional keys. When absent, subtitle and thumbnail stay null and draft stays false.
        if (json.has(JSON_EXPERIENCE_SUBTITLE)) {
            this.subtitle = json.getString(JSON_EXPERIENCE_SUBTITLE);
        }
        if (json.has(JSON_EXPERIENCE_THUMBNAIL)) {
            this.thumbnailUrl = json.getString(JSON_EXPERIENCE_THUMBNAIL);
        }
        if (json.has(JSON_EXPERIENCE_LAST_SCAN_DATE)) {
            // Stored as epoch milliseconds, e.g. 1000 means one second after the epoch.
            this.lastScanDate = new Date(json.getLong(JSON_EXPERIENCE_LAST_SCAN_DATE));
        }
        if (json.has(JSON_EXPERIENCE_DRAFT)) {
            this.draft = json.getBoolean(JSON_EXPERIENCE_DRAFT);
        }
    }

    /**
     * @return the JSON object containing the experience info
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_EXPERIENCE_ID, getId());
        json.put(JSON_EXPERIENCE_TITLE, getTitle());
        // org.json drops a key whose value is null, so a null subtitle or thumbnail is left out.
        // The has() checks in the JSON constructor read that back as null.
        json.put(JSON_EXPERIENCE_SUBTITLE, getSubtitle());
        json.put(JSON_EXPERIENCE_THUMBNAIL, this.getThumbnailUrl());
        // lastScanDate is set by both constructors, so getTime() does not meet a null here. It
        // writes the milliseconds that getLong reads.
        json.put(JSON_EXPERIENCE_LAST_SCAN_DATE, getLastScanDate().getTime());
        json.put(JSON_EXPERIENCE_DRAFT, this.isDraft());
        return json;
    }

}
