/*
 * Tests the offline screen: how it is reached, when it sends the user back to MainActivity and
 * when it stays. startOffline launches MainActivity with no network and builds OffActivity from
 * the intent MainActivity started, so the screen gets the same intent it would in the app.
 * assertReturnedToMain expects an intent to MainActivity with exactly NEW_TASK and CLEAR_TOP, and
 * the screen finishing. The network is switched with TestApp.setOnline, and the main looper is
 * advanced in time to drive the polling.
 */
package magic.world.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OffActivityTest {

    /** The offline screen as MainActivity starts it when the app starts without a network. */
    private static ActivityController<OffActivity> startOffline() {
        TestApp.setOnline(false);
        Intent intent = shadowOf(TestApp.launch().get()).getNextStartedActivity();
        // setup runs create, start and resume, so polling that begins in onStart is already
        // running when the controller is returned.
        return Robolectric.buildActivity(OffActivity.class, intent).setup();
    }

    private static Intent nextStarted(OffActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertReturnedToMain(OffActivity activity) {
        Intent intent = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The whole flag set is compared, so any extra flag fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryButtonReturnsOnceNetworkIsBack() {
        OffActivity activity = startOffline().get();
        TextView title = activity.findViewById(R.id.titleText);
        Button retry = activity.findViewById(R.id.retryButton);
        assertEquals(activity.getString(R.string.no_connection_title), title.getText().toString());
        assertEquals(activity.getString(R.string.retry), retry.getText().toString());

        // A click while still offline must neither start MainActivity nor finish the screen.
        retry.performClick();
        assertNull(nextStarted(activity));
        assertFalse(activity.isFinishing());

        // Only the network changes; the same button then returns.
        TestApp.setOnline(true);
        retry.performClick();
        assertReturnedToMain(activity);
    }

    @Test
    public void pollingEveryThreeSecondsReturnsOnceNetworkIsBack() {
        OffActivity activity = startOffline().get();

        // Six seconds covers two three-second polls while offline, and neither may start anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(nextStarted(activity));

        TestApp.setOnline(true);
        // Three more seconds reach the next poll, which now sees the network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertReturnedToMain(activity);
    }

    @Test
    public void pollingStopsInOnStopAndResumesInOnStart() {
        ActivityController<OffActivity> controller = startOffline();
        OffActivity activity = controller.get();
        // Paused before stopped, as the lifecycle requires; onStop must end the polling.
        controller.pause().stop();

        TestApp.setOnline(true);
        // Nine seconds would cover three polls, so null here shows that none ran while stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(nextStarted(activity));

        // Starting again, without resume, must restart polling, which finds the network within one
        // interval.
        controller.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertReturnedToMain(activity);
    }

    @Test
    public void backLeavesTheApp() {
        OffActivity activity = startOffline().get();
        // Back goes through the OnBackPressedDispatcher; the screen finishes without starting
        // MainActivity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));
    }
}
