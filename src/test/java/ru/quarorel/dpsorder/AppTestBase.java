/*
 * Gives every Robolectric test one shared DeliveryServer. The first @Before starts it and
 * publishes its address through the delivery.host and qr.host system properties. The app's
 * AndroidAnnotations background tasks go to a pool that ignores delays. Tests drive screens with
 * start, click and next, and each of these ends in settle(). settle() alternates between idling
 * the main looper and waiting for the pool until both have had nothing to do for three rounds.
 * texts() then reads what a screen shows, and addToSeed lets one test change the server's seed
 * data.
 */
package ru.quarorel.dpsorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.stubserver.DeliveryServer;

/**
 * Runs the app as it joins under Robolectric against the delivery server stand-in: one server per
 * sandbox, pointed at through delivery.host (and qr.host, for the card's QR image) before Transport loads. Background tasks run on real
 * threads (delays dropped) and settle() drives them and the main looper until the screen is still.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so all tests in one sandbox share the server and any seed changes left in it.
     */
    protected static DeliveryServer server;

    /**
     * Four-thread pool whose schedule() turns every delay into 0, so delayed background work
     * starts at once instead of on real time. Its task and completed-task counts are what settle()
     * polls to know whether background work remains.
     */
    static final ScheduledThreadPoolExecutor BACKGROUND = new ScheduledThreadPoolExecutor(4) {
        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return super.schedule(command, 0, unit);
        }
    };

    /**
     * The server that cardHolderKey was registered on, compared by identity so that a different
     * server triggers a fresh registration.
     */
    private static DeliveryServer cardServer;
    private static String cardHolderKey;

    /** The api key of the account holding the seed loyalty card (phone 9001234567), registered once per server. */
    public static synchronized String cardHolderKey() {
        if (cardServer != server) {
            RegistrationRequest request = new RegistrationRequest();
            request.name = "Иван Иванов";
            request.phone = "9001234567";
            request.city_id = 1;
            // A blocking call to the running server, so this must only be called after startServer
            // has run.
            cardHolderKey = RequestManager.getInstance().sendRegistration(request).api_key;
            cardServer = server;
        }
        return cardHolderKey;
    }

    @Before
    public void startServer() {
        // Only the first test in a sandbox starts the server and sets the host properties; later
        // tests reuse both.
        if (server == null) {
            server = DeliveryServer.start();
            System.setProperty("delivery.host", server.url());
            System.setProperty("qr.host", server.url());
        }
        // Set before each test so background tasks land in BACKGROUND, whose counts settle()
        // watches.
        BackgroundExecutor.setExecutor(BACKGROUND);
    }

    /** A second city, for the tests that need one (seed array "cities"). */
    static final String MOSCOW = "{\"id\": 2, \"name\": \"Москва\", \"free_delivery_price\": 1500, \"delivery_start\": \"10:00\", \"delivery_end\": \"23:00\"}";

    /** Adds an entry (JSON) to one of the stand-in's seed arrays for a test; returns it, to be taken back. */
    public static JsonElement addToSeed(String array, String json) {
        // The parsed element is the very object added to the seed array, so the caller can later
        // pass it to remove() to take it back.
        JsonElement entry = new JsonParser().parse(json);
        server.seed().getAsJsonArray(array).add(entry);
        return entry;
    }

    /** Runs background tasks and due main-thread tasks (up to 3 s of delayed ones) until all is still. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long advanced = 0;
        // Stops after three quiet rounds in a row or after 3000 rounds. Any pending background
        // task or looper advance resets quiet to 0, so the screen counts as still only when
        // neither had work three times running. At 5 ms per sleep, the sleeping alone is bounded
        // to about 15 s.
        for (int i = 0, quiet = 0; i < 3000 && quiet < 3; i++) {
            main.idle();
            // Total tasks minus completed ones are the tasks still queued or running. While any
            // remain, the loop only idles the looper, so callbacks they post to the main thread
            // are picked up on the next round.
            if (BACKGROUND.getCompletedTaskCount() < BACKGROUND.getTaskCount()) {
                quiet = 0;
                sleep();
                continue;
            }
            // A zero duration means the looper has nothing scheduled, which the isZero check below
            // relies on.
            Duration next = main.getNextScheduledTaskTime();
            long wait = next.toMillis() - SystemClock.uptimeMillis();
            // Jumps only to tasks due within 1 s, and at most 3000 ms in total per settle. For
            // example, a task due in 400 ms moves the clock by 400 and resets quiet, while one due
            // in 5 s counts as quiet and stays pending. An overdue task gives a negative wait,
            // which is clamped to 0 so it simply runs.
            if (!next.isZero() && wait <= 1000 && advanced < 3000) {
                quiet = 0;
                advanced += Math.max(wait, 0);
                main.idleFor(Duration.ofMillis(Math.max(wait, 0)));
            } else {
                quiet++;
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupted status instead of dropping it, so it stays visible to
            // whatever checks it later.
            Thread.currentThread().interrupt();
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. settle() then lets
        // its first loads finish before the caller inspects the screen.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the activity that {@code from} asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        Intent intent;
        // Skips intents with no component, since they name no activity class. Returns null once no
        // started intent is left.
        do {
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) return null;
        } while (intent.getComponent() == null); // e.g. a permission request
        try {
            // Goes through start() so the new activity gets the original intent's extras and a
            // settled screen.
            return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every visible text under a view, joined by new lines. */
    public static String texts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden view (GONE or INVISIBLE) hides its whole subtree, so the walk stops there. Only
        // each view's own visibility is checked, starting from the root passed in.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels are included. Empty texts are
        // skipped so no blank lines appear.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public static void click(View v) {
        // performClick runs the listener, and settle() lets any screen change or load it started
        // finish.
        v.performClick();
        settle();
    }
}
