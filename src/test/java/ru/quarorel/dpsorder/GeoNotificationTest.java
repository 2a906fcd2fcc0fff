/*
 * Checks the geo-notification job in three ways. It is scheduled only once. A run near one of
 * brand 1's restaurants posts a notification naming that restaurant. A run far away posts nothing
 * but still schedules the next run. Each test sets brand 1, loads restaurants from the server,
 * grants fine location and clears PositionManager's singleton, so a new one reads the location set
 * by locate(). runJob plays the system's part: it drops the pending job, starts the service, and
 * waits until the service has scheduled its successor.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.geonotifications_v21.GeoNotificationJobService;

public class GeoNotificationTest extends AppTestBase {

    Application app;
    JobScheduler jobs;
    NotificationManager notifications;

    @Before
    public void prepare() {
        app = RuntimeEnvironment.getApplication();
        jobs = app.getSystemService(JobScheduler.class);
        notifications = app.getSystemService(NotificationManager.class);
        Brand brand = new Brand();
        brand.id = "1";
        Settings.setBrand(brand);
        RequestManager.getInstance().getRestaurants();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the singleton makes the next use build a new PositionManager, so position state
        // from earlier tests does not carry over.
        ReflectionHelpers.setStaticField(PositionManager.class, "instance", null);
    }

    void locate(double lat, double lon) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // The fix is stamped with the current time and stored only as the network provider's last
        // known location.
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** The run ends by scheduling the next one (on its own thread when the restaurants are not loaded yet). */
    void runJob() throws InterruptedException {
        jobs.cancelAll(); // the system takes the due job to run it
        // The service is built by Robolectric with the test application as its context, and
        // onStartJob is given null parameters.
        Robolectric.buildService(GeoNotificationJobService.class).create().get().onStartJob(null);
        // Polls up to 2000 times at 5 ms (about 10 s) for the service to schedule its next job. If
        // none appears, the later size assertions fail.
        for (int i = 0; i < 2000 && jobs.getAllPendingJobs().isEmpty(); i++) Thread.sleep(5);
        settle();
    }

    @Test
    public void scheduledOnceAndNearRestaurantIsNotified() throws Exception {
        // The job is already pending before this test schedules anything itself.
        assertEquals(1, jobs.getAllPendingJobs().size());
        JobInfo scheduled = jobs.getAllPendingJobs().get(0);
        // Scheduling again leaves the very same JobInfo in place, so an existing job is not
        // replaced.
        GeoNotificationJobService.scheduleJob(app);
        assertSame(scheduled, jobs.getAllPendingJobs().get(0));

        locate(56.8588, 35.9177);
        RequestManager loaded = RequestManager.getInstance();
        // With no RequestManager instance, the run has no loaded restaurants, which is the
        // own-thread path the runJob note describes. The finally block puts the loaded instance
        // back for later tests.
        ReflectionHelpers.setStaticField(RequestManager.class, "instance", null); // a fresh process
        try {
            runJob();
        } finally {
            ReflectionHelpers.setStaticField(RequestManager.class, "instance", loaded);
        }
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Пицца Добрыня на Советской"));
        assertEquals(1, jobs.getAllPendingJobs().size());
    }

    @Test
    public void farAwayNothingIsNotifiedButNextRunIsScheduled() throws Exception {
        // Far from brand 1's loaded restaurants, so none is near enough to notify, yet the next
        // run must still be pending.
        locate(55.75, 37.61);
        runJob();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, jobs.getAllPendingJobs().size());
    }
}
