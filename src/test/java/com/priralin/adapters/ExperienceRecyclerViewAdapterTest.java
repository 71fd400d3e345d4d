package com.priralin.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priralin.domain.Experience;
import com.priralin.domain.ExperienceGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Builds the adapter over two groups, with five and one experiences, inside a plain activity's
 * RecyclerView. It lays the list out tall enough that every row is bound, then walks each row's
 * TextViews. It checks the spaced capital headers, thumbnail rows of two or three slots with
 * capitalised titles, a draft marker shown only for the draft experience, the lone last experience
 * in a two-slot row, and a click handing that experience to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperienceRecyclerViewAdapterTest {

    /**
     * Each experience's id is its lowercase title, and only "Two" is marked as a draft. This lets
     * the test predict which marker is visible and which id a click should deliver.
     */
    private static ExperienceGroup group(String name, String... titles) throws JSONException {
        JSONArray experiences = new JSONArray();
        for (String title : titles) {
            experiences.put(new JSONObject().put("id", title.toLowerCase()).put("title", title).put("draft", title.equals("Two")));
        }
        return new ExperienceGroup(new JSONObject().put("name", name).put("experiences", experiences));
    }

    /**
     * Collects TextViews depth first in child order, so index 0 is the first text in the row.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void groupsGiveTitleRowsAndThumbnailRowsThatHandOverTheirExperience() throws JSONException {
        List<ExperienceGroup> groups = new ArrayList<>();
        groups.add(group("Top", "One", "Two", "Three", "Four", "Five"));
        groups.add(group("New", "Six"));
        List<Experience> selected = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new ExperienceRecyclerViewAdapter(groups, true, selected::add));
        activity.setContentView(list);
        // The exact 20000-pixel height lets every row be laid out, so getChildCount counts all
        // rows, not only those that would fit on a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);

        // Five rows: the Top header, two thumbnail rows for its five experiences, the New header,
        // and one row for Six.
        assertEquals(5, list.getChildCount());
        assertEquals("T\u00A0O\u00A0P", texts(list.getChildAt(0), new ArrayList<>()).get(0).getText().toString());
        assertEquals("N\u00A0E\u00A0W", texts(list.getChildAt(3), new ArrayList<>()).get(0).getText().toString());

        List<String> shown = new ArrayList<>();
        TextView four = null;
        // Rows 1 and 2 share the five experiences, so each holds two or three slots, and together
        // they must show all five titles exactly once.
        for (int row : new int[]{1, 2}) {
            List<TextView> slots = texts(list.getChildAt(row), new ArrayList<>());
            assertTrue(slots.size() == 2 || slots.size() == 3);
            for (TextView slot : slots) {
                ViewGroup thumbnail = (ViewGroup) slot.getParent();
                shown.add(slot.getText().toString());
                // The last child of each thumbnail is taken as the draft marker, and it must be
                // visible only for TWO.
                View draftFlag = thumbnail.getChildAt(thumbnail.getChildCount() - 1);
                assertEquals(slot.getText().toString().equals("TWO") ? View.VISIBLE : View.GONE, draftFlag.getVisibility());
                if (slot.getText().toString().equals("FOUR")) {
                    four = slot;
                }
            }
        }
        assertEquals(5, shown.size());
        assertTrue(shown.containsAll(java.util.Arrays.asList("ONE", "TWO", "THREE", "FOUR", "FIVE")));

        // a lone last experience gets a two-slot row with the other slot kept empty
        List<TextView> lastRow = texts(list.getChildAt(4), new ArrayList<>());
        assertEquals(2, lastRow.size());
        assertEquals("SIX", lastRow.get(0).getText().toString());
        assertEquals(View.INVISIBLE, ((View) lastRow.get(1).getParent()).getVisibility());

        ((View) four.getParent()).performClick();
        assertEquals(1, selected.size());
        assertEquals("four", selected.get(0).getId());
    }
}
