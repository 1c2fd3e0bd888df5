/*
 * Checks that an exception handed to ACRA ends in an HTTP report and a toast. report passes the
 * exception to ACRA, runs the job ACRA scheduled through JobSenderService, and moves the clock on
 * until a toast appears. One test serves the report path on a local HttpServer and checks the body
 * and the success toast; the other has no server and expects the failure toast.
 */
package com.ralvilia.telecanvasusb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import com.ralvilia.telecanvasusb.activities.StorageTest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.acra.sender.JobSenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeleCanvasApplicationTest extends StorageTest {
    /** Reports e as the app does, then runs the sending job that ACRA schedules, as Android would. */
    private static void report(Exception e) {
        ACRA.getErrorReporter().handleException(e);
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // Expects handleException to have scheduled a job; get(0) throws if none is pending.
        // cancelAll leaves the job to be run only by hand below.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        scheduler.cancelAll();
        JobSenderService service = Robolectric.setupService(JobSenderService.class);
        // Only the job's id and extras are passed; every other argument is empty.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Up to 50 ticks, 5 s of the app's time, stopping at the first toast.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == 0; i++) Screen.run(100);
    }

    @Test
    public void errorsArePostedAsJsonToTheReportServer() throws IOException {
        List<String> bodies = new ArrayList<>();
        // Binding fails if the port is already in use.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/smartbus/acra/TeleCanvasUSB", exchange -> {
            bodies.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            report(new IllegalStateException("broken job"));
        } finally {
            // Stopped in finally so the port is freed even when report throws.
            server.stop(0);
        }
        assertEquals(1, bodies.size());
        // Each entry is the method, a space, then the body, so this checks for a POST whose body
        // is a JSON object.
        assertTrue(bodies.get(0).startsWith("POST {"));
        assertTrue(bodies.get(0).contains("java.lang.IllegalStateException: broken job"));
        assertEquals("Error Reported To Admin", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerGivesTheFailureToast() {
        report(new IllegalStateException("broken job"));
        assertEquals("Failed To Report Error To Admin", ShadowToast.getTextOfLatestToast());
    }
}
