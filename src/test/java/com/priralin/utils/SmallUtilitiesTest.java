/*
 * Checks small helpers under Robolectric at hdpi density: kerning, dp/px conversion, snackbar
 * colours, fade animations and the SDK version string. A second test feeds the ARCore support and
 * install calls through recording callbacks, before and after the ARCore package is registered
 * with the shadow package manager, and asserts the exact order of answers.
 */
package com.priralin.utils;

import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.priralin.R;
import com.priralin.sdk.PriraLinUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Density is 1.5 at hdpi, which fixes the expected conversions below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class SmallUtilitiesTest {

    @Test
    public void kerningPixelsSnackbarFadesAndSdkVersion() {
        // A no-break space goes between each pair of characters, none after the last.
        assertEquals("a\u00A0b\u00A0c", StringHelper.simpleKerning("abc").toString());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // 3 dp × 1.5 = 4.5, expected as 5, so the half rounds up; 150 px / 1.5 = 100 dp.
        assertEquals(5, Utils.dpToPx(activity, 3));
        assertEquals(100, Utils.pxToDp(activity, 150));

        Utils.showMessage(activity, "Saved", R.color.white, R.color.light_gray);
        // Idling lets the snackbar be shown before its views are looked up.
        shadowOf(getMainLooper()).idle();
        TextView message = activity.findViewById(R.id.snackbar_text);
        assertEquals("Saved", message.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.white), message.getCurrentTextColor());
        // The bar is the text view's grandparent; its background must be a ColorDrawable in the
        // second colour.
        View bar = (View) message.getParent().getParent();
        assertEquals(activity.getResources().getColor(R.color.light_gray), ((ColorDrawable) bar.getBackground()).getColor());

        View view = new View(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view);
        UIHelper.fadeOut(view);
        // Advancing the clock by one second lets each fade finish, so end states are checked: GONE
        // with alpha 0, then VISIBLE with alpha 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0f, view.getAlpha(), 0.001f);
        UIHelper.fadeIn(view);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0.001f);
        // Alpha is reset to 0, so only the zooming fade can bring it back to 1.
        view.setAlpha(0f);
        UIHelper.fadeInWithZoom(view);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, view.getAlpha(), 0.001f);
        assertEquals(1f, view.getScaleX(), 0.001f);

        assertEquals("4.0.8", PriraLinUtils.getSDKVersion());
    }

    @Test
    public void arCoreSupportAndInstallAnswerThroughTheCallbacks() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // One shared list records both callbacks, so the assertion also fixes the order of calls.
        List<String> calls = new ArrayList<>();
        PriraLinUtils.ARCoreSupportedCallback support = new PriraLinUtils.ARCoreSupportedCallback() {
            public void notSupported() { calls.add("not supported"); }
            public void supported(boolean isInstalled) { calls.add("supported " + isInstalled); }
            public void error() { calls.add("error"); }
        };
        PriraLinUtils.ARCoreAvailabilityCallback install = new PriraLinUtils.ARCoreAvailabilityCallback() {
            public void installRequested() { calls.add("install requested"); }
            public void installed() { calls.add("installed"); }
            public void userDeclinesInstallation() { calls.add("declined"); }
            public void error() { calls.add("error"); }
        };

        PriraLinUtils.checkARCoreSupported(activity, support);
        // Before ARCore is present, false yields "declined" and true yields "install requested".
        PriraLinUtils.handleARCoreInstallIfNeeded(activity, false, install);
        PriraLinUtils.handleARCoreInstallIfNeeded(activity, true, install);
        PackageInfo arCore = new PackageInfo();
        arCore.packageName = "com.google.ar.core";
        // Registering the package name com.google.ar.core in the shadow package manager turns the
        // answers into "supported true" and "installed".
        shadowOf(activity.getPackageManager()).installPackage(arCore);
        PriraLinUtils.checkARCoreSupported(activity, support);
        PriraLinUtils.handleARCoreInstallIfNeeded(activity, false, install);

        // No error callback appears in the sequence.
        assertEquals("[supported false, declined, install requested, supported true, installed]", calls.toString());
    }
}
