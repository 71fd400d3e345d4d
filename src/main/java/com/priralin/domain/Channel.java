package com.priralin.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel with its experiences. The JSON constructor and toJSON use the same keys, so toJSON
 * output can be read back by the constructor.
 */
public class Channel {

    /**
     * JSON config
     */
    private static final String JSON_CHANNEL_ID = "id";
    private static final String JSON_CHANNEL_NAME = "name";
    private static final String JSON_CHANNEL_LOGO = "logo";
    private static final String JSON_CHANNEL_MAIN_COLOR = "mainColor";
    private static final String JSON_CHANNEL_EXPERIENCES = "experiences";

    private String id;
    private String name;
    private String logoUrl;
    private String mainColor;
    private List<Experience> experiences;

    /**
     * Contructor
     */
    public Channel() {
        // Starts with an empty list so getExperiences is non-null for a default channel; the other
        // fields stay null.
        experiences = new ArrayList<Experience>();
    }

    /**
     * Contructor
     *
     * @param json JSON object with the channel info
     */
    public Channel(JSONObject json) throws JSONException {
        // getString throws JSONException when a key is missing, so id, name, logo, mainColor and
        // the experiences array are all required.
        id = json.getString(JSON_CHANNEL_ID);
        name = json.getString(JSON_CHANNEL_NAME);
        logoUrl = json.getString(JSON_CHANNEL_LOGO);
        // Trimmed so whitespace around the hex colour is not kept; toJSON writes back the trimmed
        // value.
        mainColor = json.getString(JSON_CHANNEL_MAIN_COLOR).trim();
        experiences = new ArrayList<Experience>();
        JSONArray jsonExperiences = json.getJSONArray(JSON_CHANNEL_EXPERIENCES);
        // One entry that fails to parse aborts the whole channel; an empty array gives a channel
        // with no experiences.
        for (int i = 0; i < jsonExperiences.length(); i++) {
            experiences.add(new Experience(jsonExperiences.getJSONObject(i)));
        }
    }

    /**
     * @return the channel id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the channel name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the channel logo url
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * @return the main color to tint the background as a String in HEX format
     */
    public String getMainColor() {
        return mainColor;
    }

    /**
     * @return the channel experiences
     */
    public List<Experience> getExperiences() {
        // Returns the live list, so changes made by the caller change this channel.
        return experiences;
    }

    /**
     * @return the JSON object containing the channel info
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_CHANNEL_ID, this.getId());
        json.put(JSON_CHANNEL_NAME, this.getName());
        json.put(JSON_CHANNEL_LOGO, this.getLogoUrl());
        json.put(JSON_CHANNEL_MAIN_COLOR, this.getMainColor());
        JSONArray jsonExperiences = new JSONArray();
        for (Experience experience : this.experiences) {
            jsonExperiences.put(experience.toJSON());
        }
        json.put(JSON_CHANNEL_EXPERIENCES, jsonExperiences);
        return json;
    }

}
