/*
 * Holds a named list of experiences and converts it to and from a JSON object with a "name" string
 * and an "experiences" array. Each array element is built and written by the experience's own JSON
 * constructor and toJSON, so the group only handles the outer object.
 */
package com.priralin.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceGroup {

    /**
     * JSON config
     */
    private static final String JSON_GROUP_NAME = "name";
    private static final String JSON_GROUP_EXPERIENCES = "experiences";

    private String name;
    private List<Experience> experiences;

    /**
     * Contructor
     */
    public ExperienceGroup() {
        // Leaves name null and starts an empty list that callers fill through getExperiences().
        experiences = new ArrayList<Experience>();
    }

    /**
     * Contructor
     *
     * @param json JSON object with the group info
     */
    public ExperienceGroup(JSONObject json) throws JSONException {
        // Both keys are required: a missing "name" or "experiences" makes the getter throw
        // JSONException.
        name = json.getString(JSON_GROUP_NAME);
        experiences = new ArrayList<Experience>();
        JSONArray jsonExperiences = json.getJSONArray(JSON_GROUP_EXPERIENCES);
        for (int i = 0; i < jsonExperiences.length(); i++) {
            // An element that fails to parse throws out of the constructor, so no partly built
            // group is returned.
            experiences.add(new Experience(jsonExperiences.getJSONObject(i)));
        }
    }

    /**
     * @return the group name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the group experiences
     */
    public List<Experience> getExperiences() {
        // Returns the internal list itself, so changes made by callers show up in toJSON.
        return experiences;
    }

    /**
     * @return the JSON object containing the group info
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_GROUP_NAME, this.getName());
        JSONArray jsonExperiences = new JSONArray();
        for (Experience experience : this.experiences) {
            jsonExperiences.put(experience.toJSON());
        }
        json.put(JSON_GROUP_EXPERIENCES, jsonExperiences);
        return json;
    }

}
