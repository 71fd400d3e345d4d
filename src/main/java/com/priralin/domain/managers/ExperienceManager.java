/*
 * Process-wide singleton that keeps experiences in memory keyed by id, stores them in
 * SharedPreferences as one JSON array string, and holds a fixed table of map markers that is
 * sampled at random. The first getInstance call builds the manager, and its constructor loads any
 * saved experiences. addExperience changes only memory until saveExperiences writes the whole map
 * back. The marker table is built lazily by the first random request and is then reused.
 */
package com.priralin.domain.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.priralin.PriraLinApplication;
import com.priralin.R;
import com.priralin.domain.Experience;
import com.priralin.domain.MapExperience;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class ExperienceManager {

    private static final String PREFERENCES = "MyPreferences";
    private static final String PREFERENCES_EXPERIENCES = "com.priralin.preferences.experiences";

    private static ExperienceManager instance;

    /**
     * Loading reads preferences, so PriraLinApplication.getContext() must already return a usable
     * context before the first getInstance call.
     */
    private ExperienceManager() {
        loadExperiences();
    }

    public static ExperienceManager getInstance() {
        // Only the first call constructs. Later calls return the same object, so every caller
        // shares the loaded map.
        if (instance == null) {
            instance = new ExperienceManager();
        }
        return instance;
    }

    /**
     * Field initializers run before the constructor body, so this map exists by the time
     * loadExperiences fills it, even though it is declared below the constructor.
     */
    private Map<String, Experience> allExperiences = new HashMap<String, Experience>();

    /**
     * @return a list with all the experiences
     */
    public List<Experience> getAllExperiences() {
        // Gives a new list each call, in HashMap order, which is unspecified. Adding to or
        // removing from it leaves the map unchanged, but the Experience objects themselves are
        // shared.
        return new ArrayList<Experience>(allExperiences.values());
    }

    /**
     * @return experience chosen by id
     */
    public Experience getExperience(String id) {
        // Returns null when no experience has this id.
        return allExperiences.get(id);
    }

    /**
     * Adds an experience to current experiences
     */
    public void addExperience(Experience experience) {
        // An experience whose id is already present replaces the earlier object. For example, two
        // adds with id "a" leave one entry.
        allExperiences.put(experience.getId(), experience);
    }

    /**
     * Saves experiences to shared preferences
     */
    public void saveExperiences() {
        try {
            JSONArray experiencesJSON = new JSONArray();
            for (Experience experience : getAllExperiences()) {
                experiencesJSON.put(experience.toJSON());
            }
            // With an empty map nothing is written, so whatever string was saved before stays in
            // preferences.
            if (experiencesJSON.length() > 0) {
                SharedPreferences preferences = PriraLinApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(PREFERENCES_EXPERIENCES, experiencesJSON.toString());
                // commit() writes synchronously on the calling thread.
                editor.commit();
            }
        } catch (JSONException e) {
            // A serialisation failure abandons the save before any write, so the previously stored
            // value is kept.
            e.printStackTrace();
        }

    }

    /**
     * Loads experiences from shared preferences
     */
    private void loadExperiences() {
        Context context = PriraLinApplication.getContext();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A missing key yields the empty default, which means there is nothing to load.
        String savedExperiences = preferences.getString(PREFERENCES_EXPERIENCES, "");
        if (savedExperiences.isEmpty()) {
            return;
        }
        try {
            // Parsing stops at the first bad element, and experiences added before it stay in the
            // map. For example, if the third of five fails, two remain.
            JSONArray experiencesJSON = new JSONArray(savedExperiences);
            for (int i = 0; i < experiencesJSON.length(); i++) {
                // Saved lastScanDate millis are restored by the Experience JSON constructor. If
                // the stored array repeats an id, the later entry wins.
                addExperience(new Experience(experiencesJSON.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Map experiences with their marker drawables
     * Marker drawable on masks (Priralin) is the same
     */
    private List<MapExperience> mapExperiences = null;

    /**
     * Order matters. getRandomMapExperience(Family) selects by position: 0-9 PRIRALIN, 10-17 CCR,
     * 18 MOVISTAR, 19 NINOGORDO. Inserting or removing entries shifts those ranges.
     */
    private void generateMapExperiences() {

        /**
         * PRIRALIN (Default) mask
         */
        mapExperiences = new ArrayList<MapExperience>();
        // The ten default entries share one enabled and disabled drawable pair. Each constructor
        // call derives the marker's family from its type.
        mapExperiences.add(new MapExperience("b615705cc5f54f8382ba55444e048a28", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("4f4118ed2241452c98d19ff590d7e139", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("4c2fe3c853c244b5a2919faf52a95ca9", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("6011b4e61cfd4d038dd6f12560ee6741", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("cdc53b782513419ea188601112a6dda8", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("4d18eb935aff474a906e1bda4f308c0d", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("c53c746e14c141e8b6adc6c0eee55cb0", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("bfef5cd51de24d69983288b5c1cdbed2", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("a0983ef6ddc542dcb7c3d5ec4ec2ff8f", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));
        mapExperiences.add(new MapExperience("a9442f38a18b4166ad8a3d190c1c528a", R.drawable.map_marker,            R.drawable.map_marker_disable,            MapExperience.Type.PRIRALIN));

        /**
         * CCR masks
         */
        mapExperiences.add(new MapExperience("6012dd0f158240379103dd697ad3bfea", R.drawable.map_marker_ccr1,      R.drawable.map_marker_ccr1_disabled,      MapExperience.Type.CCR_1));
        mapExperiences.add(new MapExperience("fc1d62b871c547328d73784d52c4a942", R.drawable.map_marker_ccr2,      R.drawable.map_marker_ccr2_disabled,      MapExperience.Type.CCR_2));
        mapExperiences.add(new MapExperience("9e035c7aab3c43819532fbe53e7c5125", R.drawable.map_marker_ccr3,      R.drawable.map_marker_ccr3_disabled,      MapExperience.Type.CCR_3));
        mapExperiences.add(new MapExperience("1b7ac94f1d7e4247a959c17dab62da20", R.drawable.map_marker_ccr4,      R.drawable.map_marker_ccr4_disabled,      MapExperience.Type.CCR_4));
        mapExperiences.add(new MapExperience("979bbf8dcd084f6f8c3c7de7edd976e1", R.drawable.map_marker_ccr5,      R.drawable.map_marker_ccr5_disabled,      MapExperience.Type.CCR_5));
        mapExperiences.add(new MapExperience("ec06322150374d66a398277d70202fda", R.drawable.map_marker_ccr6,      R.drawable.map_marker_ccr6_disabled,      MapExperience.Type.CCR_6));
        mapExperiences.add(new MapExperience("5be4509d0af9436fa9c59d750d3162df", R.drawable.map_marker_ccr7,      R.drawable.map_marker_ccr7_disabled,      MapExperience.Type.CCR_7));
        mapExperiences.add(new MapExperience("7cc36d2ba8084de18c6f29947eeeceb4", R.drawable.map_marker_ccr8,      R.drawable.map_marker_ccr8_disabled,      MapExperience.Type.CCR_8));

        /**
         * MOVISTAR masks
         */
        mapExperiences.add(new MapExperience("f711c17fc1ed4a6f939f7dfb059b34b9", R.drawable.map_marker_movistar, R.drawable.map_marker_movistar_disabled, MapExperience.Type.MOVISTAR));

        /**
         * NINO GORDO masks
         */
        mapExperiences.add(new MapExperience("bf675e82618e4ef1b7fbfce9d9e254b0", R.drawable.map_marker_ninogordo, R.drawable.map_marker_ninogordo_disabled, MapExperience.Type.NINOGORDO));

    }

    /**
     * Get a random map experience
     */
    public MapExperience getRandomMapExperience() {
        // The table is built only once, and every later call samples the same list.
        if (mapExperiences == null) {
            generateMapExperiences();
        }
        // Uniform over all 20 entries, so a PRIRALIN marker comes up about 10 times in 20.
        int randomIndex = new Random().nextInt(mapExperiences.size());
        // Returns the shared table entry rather than a copy, so changing its public fields changes
        // what later calls return.
        return mapExperiences.get(randomIndex);
    }

    public MapExperience getRandomMapExperience(MapExperience.Family family) {
        if (mapExperiences == null) {
            generateMapExperiences();
        }
        MapExperience mapExperience = null;
        // Each family maps to a fixed index range of the table built in generateMapExperiences.
        switch (family) {
            case PRIRALIN:
                // nextInt(10) yields 0 to 9, the PRIRALIN entries.
                mapExperience = mapExperiences.get(new Random().nextInt(10)); // 10 Priralin Masks
                break;
            case CCR:
                // nextInt(8) gives 0 to 7, so the index is 10 to 17. For example, a draw of 7
                // gives 17, the CCR_8 entry.
                mapExperience = mapExperiences.get(10 + new Random().nextInt(8)); // 8 CCR Masks
                break;
            case MOVISTAR:
                // This family has one entry, so the index is fixed and no random number is drawn.
                mapExperience = mapExperiences.get(18); // 1 Movistar Mask
                break;
            case NINOGORDO:
                mapExperience = mapExperiences.get(19); // 1 NinoGordo Mask
                break;
            default:
                // Runs only for a Family constant not listed above. With the four current
                // constants it is never reached.
                mapExperience = mapExperiences.get(0);
                break;
        }
        return mapExperience;
    }
}
