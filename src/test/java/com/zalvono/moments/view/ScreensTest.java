/*
 * Drives two app screens under Robolectric. The login-info test writes a stored login with Host,
 * opens a session against a NasServer on a free loopback port, reads the preference summaries,
 * then clicks logout. It then pumps the main looper and app services through Host until the
 * activity finishes, and checks that the session, backup flag, account and connection file are all
 * cleared. The sticky-header test lays out a 400×400 StickyHeaderFrameLayout with a 100×100 child
 * and sends touches built by event() around the layout's top-right square to see which gestures
 * reach the child.
 */
package com.zalvono.moments.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zalvono.moments.network.ConnectionManager;
import com.zalvono.moments.photobackup.PBConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nas.NasServer;
import start.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void loginInfoShowsTheLoginAndLogOutEndsIt() throws Exception {
        NasServer nas = new NasServer(Files.createTempDirectory("nas").toFile(), Arrays.asList("alice:secret:1000"));
        // Port 0 lets the server choose a free port; start returns the one it bound, and every
        // address below is built from it.
        int port = nas.start(0);
        try {
            Host.storeLogin(RuntimeEnvironment.getApplication(), "127.0.0.1:" + port, "alice", "secret");
            // Opening the session before the activity starts gives the NAS one live session, so
            // the later count of 0 shows that logout closed it.
            ConnectionManager.getInstance().testSession(true).blockingAwait();
            assertEquals(1, nas.sessionCount());
            // The backup flag is switched on here so the assertion after logout can show that
            // logout turned it off.
            PBConfig.setBackupActivatedpref(true);

            Activity activity = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
            // LoginInfoActivity hosts its PreferenceFragment in android.R.id.content, which is
            // where it is looked up.
            PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
            assertEquals("127.0.0.1:" + port, fragment.findPreference("ds_address").getSummary());
            assertEquals("alice", fragment.findPreference("account").getSummary());
            assertEquals("1.0.0-001", fragment.findPreference("version").getSummary());

            Preference logout = fragment.findPreference("logout");
            // Calls the click listener directly instead of going through a view, so no laid-out
            // preference list is needed.
            logout.getOnPreferenceClickListener().onPreferenceClick(logout);
            Host host = new Host(RuntimeEnvironment.getApplication());
            // Logout completes asynchronously. Each Host.run serves started or stopped services
            // and idles the main looper in 100 ms steps, about 200 ms per call, so 50 calls bound
            // the wait to roughly ten seconds before the assertion below fails.
            for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
                host.run(Duration.ofMillis(100));
            }
            assertTrue(activity.isFinishing());
            assertEquals(0, nas.sessionCount());
            assertFalse(PBConfig.getBackupActivatedpref());
            assertEquals("", ConnectionManager.getInstance().getAccount());
            assertFalse(new File(activity.getFilesDir(), "connections/" + ConnectionManager.CONNECTION_FILE_NAME).exists());
        } finally {
            nas.stop();
        }
    }

    @Test
    public void theStickyHeaderClaimsATouchInItsTopRightSquareForItsFirstChild() {
        Context context = RuntimeEnvironment.getApplication();
        StickyHeaderFrameLayout layout = new StickyHeaderFrameLayout(context);
        final List<Integer> childEvents = new ArrayList<>();
        View child = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                childEvents.add(event.getActionMasked());
                return true;
            }
        };
        layout.addView(child, new FrameLayout.LayoutParams(100, 100));
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 400);
        // The claimed area is a square 42 dp on a side. At density 1 that is 42 px, so the first
        // down at (399, 41) falls inside it.
        int square = Math.round(42 * context.getResources().getDisplayMetrics().density);

        // The child covers only (0,0)-(100,100), so it can receive this down only if the layout
        // routes the touch to its first child.
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 399, square - 1));
        // The up lands at (200,200), outside both the square and the child, yet the child still
        // receives it because it claimed the gesture on the down.
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 200, 200));
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), childEvents);

        childEvents.clear();
        // This down is one pixel below the square, and the next is one pixel left of it at the top
        // edge. At density 1 these are (399, 43) and (357, 1), both outside the child, so nothing
        // reaches it.
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 399, square + 1));
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 400 - square - 1, 1));
        assertEquals(0, childEvents.size());
    }

    /**
     * Builds an event whose down time and event time are both the current uptime, with no meta
     * state.
     */
    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
