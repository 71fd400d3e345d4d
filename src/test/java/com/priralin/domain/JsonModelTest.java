/*
 * Round-trips Channel, ExperienceGroup and Mask through their JSONObject constructors and toJSON,
 * then checks the fields that come back. The checks cover the trimmed channel colour, nulls and
 * false for experience fields that were absent, and a mask thumbnail URL built from the id. A
 * second test lists the missing keys that make a constructor throw JSONException.
 */
package com.priralin.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner supplies a working org.json on the plain JVM, where the Android classes
 * would otherwise be stubs.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonModelTest {

    /**
     * Sets every optional experience field so the round trip can check each one. lastScanDate is
     * given in milliseconds and must come back as a Date whose getTime is 1000.
     */
    private static JSONObject fullExperience(String id) throws JSONException {
        return new JSONObject().put("id", id).put("title", "Title " + id).put("subtitle", "Sub")
                .put("thumbnail_url", "http://cdn.example/" + id + ".png").put("lastScanDate", 1000L).put("draft", true);
    }

    @Test
    public void channelGroupAndMaskReadBackWhatTheyWrite() throws JSONException {
        JSONArray experiences = new JSONArray().put(fullExperience("e1")).put(new JSONObject().put("id", "e2").put("title", "Bare"));
        Channel channel = new Channel(new JSONObject().put("id", "c1").put("name", "News").put("logo", "http://cdn.example/logo.png")
                .put("mainColor", " #FF0000 ").put("experiences", experiences));

        // Rebuilding from the channel's own output shows that toJSON writes keys the constructor
        // accepts. The padded " #FF0000 " must come back trimmed.
        Channel back = new Channel(channel.toJSON());
        assertEquals("c1", back.getId());
        assertEquals("#FF0000", back.getMainColor());
        Experience full = back.getExperiences().get(0);
        assertEquals("Title e1", full.getTitle());
        assertEquals("http://cdn.example/e1.png", full.getThumbnailUrl());
        assertEquals(1000L, full.getLastScanDate().getTime());
        assertTrue(full.isDraft());
        // The second experience has only an id and a title, so subtitle and thumbnail come back
        // null and draft false.
        Experience bare = back.getExperiences().get(1);
        assertNull(bare.getSubtitle());
        assertNull(bare.getThumbnailUrl());
        assertFalse(bare.isDraft());

        ExperienceGroup group = new ExperienceGroup(new ExperienceGroup(new JSONObject().put("name", "Top")
                .put("experiences", new JSONArray().put(fullExperience("e3")))).toJSON());
        assertEquals("Top", group.getName());
        assertEquals("e3", group.getExperiences().get(0).getId());

        // The mask is built, written and read back. Its "image.update" value of 42 must come back
        // as the last-update millis, and its thumbnail URL is derived from the id.
        Mask mask = new Mask(new Mask(new JSONObject().put("id", "m1").put("image.update", 42L)).toJSON());
        assertEquals("m1", mask.getId());
        assertEquals(42L, mask.getLastUpdateInMillis());
        assertTrue(mask.getThumbnailUrl().endsWith("/m1-discover-thumb.png"));
    }

    @Test
    public void missingRequiredKeysThrow() throws JSONException {
        JSONObject noTitle = new JSONObject().put("id", "x");
        // An experience without a title throws. So does a mask with only an id, and a group that
        // has experiences but no name.
        assertThrows(JSONException.class, () -> new Experience(noTitle));
        assertThrows(JSONException.class, () -> new Mask(new JSONObject().put("id", "m")));
        assertThrows(JSONException.class, () -> new ExperienceGroup(new JSONObject().put("experiences", new JSONArray())));
        // one broken experience fails the whole channel
        assertThrows(JSONException.class, () -> new Channel(new JSONObject().put("id", "c").put("name", "n").put("logo", "l")
                .put("mainColor", "#000000").put("experiences", new JSONArray().put(fullExperience("ok")).put(noTitle))));
    }
}
