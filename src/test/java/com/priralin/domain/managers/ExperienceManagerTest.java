/*
 * Checks that an experience saved through the ExperienceManager singleton comes back intact after
 * a simulated process restart, and that random map experiences always come from the family asked
 * for. The restart is simulated by clearing the singleton's static field, so the next getInstance
 * call has to build a new instance. The round-trip assertions only pass if that new instance reads
 * what saveExperiences stored.
 */
package com.priralin.domain.managers;

import com.priralin.domain.Experience;
import com.priralin.domain.MapExperience;
import com.priralin.sdk.COAExperienceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExperienceManagerTest {

    /** A new process: the singleton is built again from the stored preferences. */
    private static void newProcess() throws Exception {
        // Reflection reaches the private static field named instance. Because the field is static,
        // set takes null as its target object, and writing null drops the cached singleton.
        Field instance = ExperienceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the field before every test keeps an instance left over from one test out of
        // the next.
        newProcess();
    }

    @Test
    public void savedHistoryIsThereForANewInstance() throws Exception {
        COAExperienceInfo info = new COAExperienceInfo();
        info.id = "h1";
        info.title = "Hello";
        info.thumbnailUrl = "http://cdn.example/h1.png";
        info.draft = true;
        ExperienceManager.getInstance().addExperience(new Experience(info));
        // The save happens before the reset. The reads after newProcess can only see what this
        // call stored, not the first instance's memory.
        ExperienceManager.getInstance().saveExperiences();

        newProcess();
        Experience back = ExperienceManager.getInstance().getExperience("h1");
        assertEquals("Hello", back.getTitle());
        assertEquals("http://cdn.example/h1.png", back.getThumbnailUrl());
        assertTrue(back.isDraft());
        // A count of exactly one shows the rebuilt instance holds the saved experience and nothing
        // else.
        assertEquals(1, ExperienceManager.getInstance().getAllExperiences().size());
    }

    @Test
    public void randomMapExperiencesComeFromTheAskedFamily() {
        for (MapExperience.Family family : MapExperience.Family.values()) {
            // Forty draws per family give the random choice repeated chances to pick from the
            // wrong family.
            for (int i = 0; i < 40; i++) {
                assertEquals(family, ExperienceManager.getInstance().getRandomMapExperience(family).family);
            }
        }
    }
}
