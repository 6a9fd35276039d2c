/*
 * Steers Play's fake through offers, user choices and downloads, and checks PlayUpdate's answer
 * through the ten comma-separated fields of state(). The first field turns 2 after a good check
 * and 3 after a failed one. The fourth tracks the download and install, and the fifth and sixth
 * carry bytes downloaded and total. The seventh and eighth hold the immediate and flexible
 * requests, and the ninth the offered version.
 */
package com.galrevia.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galrevia.stubs.ShadowAppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// PlayUpdate keeps its manager, host screen and flags for the life of the process, and so does
// Play's fake: the tests run in name order, each leaving Play with no flow in progress. The first
// check fixes the host screen, and the immediate flow, which is never forgotten, comes last.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayUpdateTest {
    private final ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = screen.get();

    private static FakeAppUpdateManager play() {
        return ShadowAppUpdateManagerFactory.fake();
    }

    /**
     * Runs the main looper so Play's queued answers reach PlayUpdate before the read; asserts that
     * call state() directly see the values before Play has answered.
     */
    private static String settled() {
        shadowOf(Looper.getMainLooper()).idle();
        return PlayUpdate.state();
    }

    // Play offers the version, PlayUpdate opens a flexible flow and the user accepts it.
    private void acceptFlexible(int version) {
        play().setUpdateAvailable(version);
        PlayUpdate.startFlexible(activity);
        // Idles so the flow has reached Play and its confirmation dialog is up before the user
        // accepts.
        settled();
        play().userAcceptsUpdate();
    }

    @Test
    public void t1_completeUpdateBeforeAnyCheckDoesNothing() {
        PlayUpdate.completeUpdate();
        // No manager has been asked for yet, so completeUpdate alone does not create one.
        assertNull(play());
        assertEquals("0,0,0,0,0,0,0,0,0,0", settled());
    }

    @Test
    public void t2_checkWithoutActivityFails() {
        PlayUpdate.check(null);
        assertEquals("3,0,0,0,0,0,0,0,0,0", settled());
    }

    @Test
    public void t3_checkReadsWhatPlayOffersAndRefreshesOnResume() {
        PlayUpdate.check(activity);
        assertEquals("2,1,0,0,0,0,0,0,0,0", settled());
        play().setUpdateAvailable(42);
        screen.pause().resume();
        // Resuming the screen ran a new check with no call here, picking up version 42 in the
        // ninth field.
        assertEquals("2,2,3,0,0,0,0,0,42,0", settled());
    }

    @Test
    public void t4_requestsWithNothingOfferedOrNoActivityAreUnavailableAndClearedOnceDone() {
        play().setUpdateNotAvailable();
        PlayUpdate.startFlexible(activity);
        PlayUpdate.startImmediate(null);
        // Before Play answers, the immediate request, lacking an Activity, already reads 3, while
        // the flexible one waits at 1.
        assertEquals("2,2,3,0,0,0,3,1,42,0", PlayUpdate.state());
        PlayUpdate.clearRequests();
        // Only the finished request is cleared; the pending flexible one stays at 1 until Play
        // reports nothing offered, then reads 3.
        assertEquals("2,2,3,0,0,0,0,1,42,0", PlayUpdate.state());
        assertEquals("2,1,0,0,0,0,0,3,42,0", settled());
        PlayUpdate.clearRequests();
        assertEquals("2,1,0,0,0,0,0,0,42,0", PlayUpdate.state());
    }

    @Test
    public void t5_flexibleUpdateDownloadsWithProgressAndInstalls() {
        play().setUpdateAvailable(43);
        PlayUpdate.startFlexible(activity);
        assertEquals("2,2,3,0,0,0,0,2,43,0", settled());
        assertTrue(play().isConfirmationDialogVisible());
        play().userAcceptsUpdate();
        play().downloadStarts();
        play().setTotalBytesToDownload(1000);
        play().setBytesDownloaded(250);
        assertEquals("2,2,3,2,250,1000,0,2,43,0", settled());
        play().downloadCompletes();
        // Once downloaded, the fourth field reads 11 and both byte counts drop back to 0.
        assertEquals("2,2,3,11,0,0,0,2,43,0", settled());
        PlayUpdate.completeUpdate();
        settled();
        assertTrue(play().isInstallSplashScreenVisible());
        play().installCompletes();
        assertEquals("2,2,3,4,0,0,0,2,43,0", settled());
    }

    @Test
    public void t6_requestForDownloadedUpdateCountsAsStartedAndInstalls() {
        acceptFlexible(44);
        play().downloadStarts();
        play().downloadCompletes();
        PlayUpdate.clearRequests();
        PlayUpdate.startImmediate(activity);
        // An immediate request for an update already downloaded reads 2, started, and goes
        // straight to Play's install screen instead of the immediate flow.
        assertEquals("2,3,0,3,0,0,2,0,44,0", settled());
        assertTrue(play().isInstallSplashScreenVisible());
        play().installCompletes();
    }

    @Test
    public void t7_requiredRelaunchesDeveloperTriggeredUpdateAsImmediate() {
        acceptFlexible(45);
        PlayUpdate.clearRequests();
        PlayUpdate.check(activity);
        assertEquals("2,3,0,1,0,0,0,0,45,0", settled());
        PlayUpdate.setRequired(activity, true);
        // Requiring the update files an immediate request, which settles at 3 here while the
        // accepted flexible download is still pending.
        assertEquals("2,3,0,1,0,0,3,0,45,0", settled());
        PlayUpdate.setRequired(activity, false);
        play().userCancelsDownload();
    }

    @Test
    public void t8_immediateUpdateStarts() {
        play().setUpdateAvailable(46);
        PlayUpdate.clearRequests();
        PlayUpdate.startImmediate(activity);
        assertEquals("2,2,3,0,0,0,2,0,46,0", settled());
        assertTrue(play().isImmediateFlowVisible());
    }
}
