/*
 * Covers the rules beneath the scan screen. MirageSimulation's string callbacks are invoked
 * reflectively, with a Proxy observer recording the arguments. MirageSimulationObserver's handling
 * of requested and detected experiences, starts and error codes is exercised through a
 * ScanActivity. The activity's scanning and deferred-finish rules are checked against the
 * ShadowMirageSimulation state. Tests that need the engine past configure mark the activity
 * through BehindTheLicence.enter right after setup.
 */
package com.priralin.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import com.priralin.activity.ScanActivity;
import com.priralin.sdk.COAError;
import com.priralin.sdk.COAExperienceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Rules under the scan screen: how the simulation reads the engine's strings, how the observer
 * follows requested, detected and started experiences and errors, and the activity's scanning and
 * finish rules.
 */
@RunWith(RobolectricTestRunner.class)
public class MirageRulesTest {
    @Before
    public void setUp() {
        // Gives every test the same fixed ANDROID_ID value in the secure settings before the
        // activity is built.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "77d0e5a1c3b2f490");
    }

    /**
     * Picks the first declared method whose name and parameter count match, ignoring parameter
     * types, and makes it accessible, so non-public callbacks can be called. Anything the method
     * throws arrives wrapped in InvocationTargetException, which the NumberFormatException check
     * relies on.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static MirageActivity open(Intent intent, boolean behindTheLicence) throws Exception {
        // setup runs the activity through create, start and resume before the optional licence
        // state is applied.
        MirageActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        if (behindTheLicence) {
            BehindTheLicence.enter(activity);
        }
        return activity;
    }

    private static COAExperienceInfo info(String id, String name) {
        COAExperienceInfo info = new COAExperienceInfo();
        info.id = id;
        info.name = name;
        info.type = COAExperienceInfo.ExperienceType.SINGLE_IMAGE;
        return info;
    }

    @Test
    public void simulationReadsTheEngineStrings() throws Exception {
        Map<String, Object[]> heard = new HashMap<>();
        // The proxy stores each call's arguments under the method name. A later call of the same
        // method overwrites the earlier one, so each assertion reads the most recent call.
        MirageSimulation.Observer observer = (MirageSimulation.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MirageSimulation.Observer.class}, (proxy, method, args) -> heard.put(method.getName(), args));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MirageSimulation simulation = new MirageSimulation(activity, observer, activity.getAssets(), activity.getPackageName(), "a", "d");

        // Argument six, " TRUE ", becomes designedForFrontCamera true, so padding and case are
        // ignored. "yes" in argument seven leaves draft false. "8" maps to SINGLE_IMAGE. "True "
        // in the last argument arrives as the observer's second argument, true. The second call
        // shows "true" gives draft true, "6" gives PRIRALIN_360, and "no" gives false.
        call(simulation, "experienceStarted", "id", "n", "t", "s", "u", " TRUE ", "yes", "8", "True ");
        COAExperienceInfo info = (COAExperienceInfo) heard.get("onExperienceStarted")[0];
        assertTrue(info.designedForFrontCamera);
        assertFalse(info.draft);
        assertEquals(COAExperienceInfo.ExperienceType.SINGLE_IMAGE, info.type);
        assertEquals(true, heard.get("onExperienceStarted")[1]);
        assertTrue(simulation.experienceIsRunning());
        call(simulation, "experienceStarted", "id", "n", "t", "s", "u", "false", "true", "6", "no");
        info = (COAExperienceInfo) heard.get("onExperienceStarted")[0];
        assertEquals(COAExperienceInfo.ExperienceType.PRIRALIN_360, info.type);
        assertTrue(info.draft);
        assertEquals(false, heard.get("onExperienceStarted")[1]);

        // Emptying the map means the containsKey check below can prove the failed start reached no
        // observer.
        heard.clear();
        call(simulation, "experienceStopped", "");
        assertFalse(simulation.experienceIsRunning());
        // "two" is not a number, so the type parse throws NumberFormatException before the
        // observer is told and before the simulation counts itself as running.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> call(simulation, "experienceStarted", "id", "n", "t", "s", "u", "false", "false", "two", "true"));
        assertTrue(e.getCause() instanceof NumberFormatException);
        assertFalse(heard.containsKey("onExperienceStarted"));
        assertFalse(simulation.experienceIsRunning());

        // " true" is read as true while "1" is read as false, so for the source flag only the word
        // true counts.
        call(simulation, "experienceSourceChanged", " true");
        assertEquals(true, heard.get("onExperienceSourceChanged")[0]);
        call(simulation, "experienceSourceChanged", "1");
        assertEquals(false, heard.get("onExperienceSourceChanged")[0]);
        // openUrl reads its fifth argument differently: "1" gives true and "true" gives false.
        call(simulation, "openUrl", "u", "call", "123", "e", "1");
        assertEquals(true, heard.get("onOpenUrl")[4]);
        call(simulation, "openUrl", "u", "call", "123", "e", "true");
        assertEquals(false, heard.get("onOpenUrl")[4]);
        // The error code arrives as the string "-3" and reaches the observer as the int -3. The
        // element id "42" below arrives as the long 42.
        simulation.onError("-3", "d");
        assertEquals(-3, heard.get("onError")[0]);
        simulation.inputTextRequsted("42");
        assertEquals(42L, heard.get("onInputTextRequsted")[0]);
    }

    @Test
    public void observerStartsTheRequestedExperienceUntilItIsTheOneStarted() throws Exception {
        // Matching follows the started experience's name against the requested id. A start named
        // "other" leaves the request in place. A start named "wanted" with id "x" clears it.
        MirageActivity activity = open(new Intent(), false);
        MirageSimulationObserver observer = activity.getSimulationObserver();
        activity.setRequestedExperienceId("wanted");
        observer.onExperienceDetected("seen");
        observer.onExperienceStarted(info("other", "other"), true);
        assertTrue(activity.anyExperienceAlive());
        assertEquals("wanted", activity.getRequestedExperienceId());

        observer.onExperienceStarted(info("x", "wanted"), true);
        assertNull(activity.getRequestedExperienceId());

        // A start whose id equals the detected id "d" also clears the request, even though neither
        // its id nor its name is "r".
        activity.setRequestedExperienceId("r");
        observer.onExperienceDetected("d");
        observer.onExperienceStarted(info("d", "n"), true);
        assertNull(activity.getRequestedExperienceId());

        // started on request with nothing detected
        activity.setDetectedExperienceId(null);
        activity.setRequestedExperienceId("r");
        observer.onExperienceStarted(info("r", "n"), true);
        assertNull(activity.getRequestedExperienceId());
    }

    @Test
    public void observerErrorsAndStopsWithoutScanning() throws Exception {
        // The activity is opened with back-after-close set, so whether a stop finishes it depends
        // on the error seen before the stop.
        MirageActivity activity = open(new Intent().putExtra(ScanActivity.INTENT_EXTRA_BACK_AFTER_CLOSE, true), true);
        MirageSimulationObserver observer = activity.getSimulationObserver();
        // Code 2 shows no dialog and is only kept as the last error, typed as a failed download.
        observer.onError(2, "no download");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(COAError.Type.EXPERIENCE_COULD_NOT_BE_DOWNLOADED, activity.getLastError().getType());

        // Code 1 shows a dialog, and the stop that follows leaves the activity open. After code 9,
        // the same stop finishes it.
        observer.onError(1, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        observer.onExperienceStopped();
        assertFalse(activity.isFinishing());

        observer.onError(9, "other");
        ShadowDialog.getLatestDialog().dismiss();
        observer.onExperienceStopped();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanningAndFinishRules() throws Exception {
        // This activity never had its licence state set, and a pause followed by a resume is
        // enough to make it finish.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());

        MirageActivity activity = open(new Intent(), true);
        // Shadow.extract returns the ShadowMirageSimulation behind the activity's simulation,
        // whose isScanning reflects what the activity asked for.
        ShadowMirageSimulation engine = Shadow.extract(activity.getSimulation());
        // Scanning stays off until nativeCameraInited has been called. After disableScanningMode,
        // setTargetMode(0) keeps a later enable from turning scanning back on.
        activity.enableScanningMode();
        assertFalse(engine.isScanning());
        activity.getSimulation().nativeCameraInited();
        activity.enableScanningMode();
        assertTrue(engine.isScanning());
        activity.disableScanningMode();
        assertFalse(engine.isScanning());
        activity.setTargetMode(0);
        activity.enableScanningMode();
        assertFalse(engine.isScanning());

        // The first request for an id returns true. A second request for the same id returns
        // false.
        assertTrue(activity.startExperienceWithId("e1"));
        assertFalse(activity.startExperienceWithId("e1"));
        // finish is held back while an experience request is open, even though anyExperienceAlive
        // is already false. The activity only finishes once the observer reports the stop.
        activity.finish();
        assertFalse(activity.isFinishing());
        assertFalse(activity.anyExperienceAlive());
        activity.getSimulationObserver().onExperienceStopped();
        assertTrue(activity.isFinishing());
    }
}
