/*
 * Drives AccountVault and PlayUpdate in the order a game would. It stores two credentials and
 * reads them back, then walks a flexible update through Play's fake from check to install,
 * printing PlayUpdate.state() after each step. The Keystore provider must be installed before the
 * first vault call. A check must also run before fake() has a manager to steer.
 */
package com.galrevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galrevia.security.AccountVault;
import com.galrevia.stubs.AndroidKeyStoreProvider;
import com.galrevia.stubs.ShadowAppUpdateManagerFactory;
import com.galrevia.update.PlayUpdate;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

// Plays the game's part under Robolectric: a plain Activity is the game's screen, and it calls the
// library's static methods as the game's scripts do. The Keystore and Play are the stand-ins in stubs/.
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    // Lets Play's answers, which come on the main looper, arrive; then prints the state.
    private static void state(String step) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + "; PlayUpdate.state() -> " + PlayUpdate.state());
    }

    @Test
    public void play() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        AccountVault.write(screen, "user", "player@example.com");
        AccountVault.write(screen, "token", "session-token-123");
        System.out.println("AccountVault.read(user) -> " + AccountVault.read(screen, "user"));
        System.out.println("AccountVault.read(token) -> " + AccountVault.read(screen, "token"));

        PlayUpdate.check(screen);
        state("check, Play offers nothing");
        // Non-null only because the check above made PlayUpdate ask the factory for its manager.
        final FakeAppUpdateManager play = ShadowAppUpdateManagerFactory.fake();
        play.setUpdateAvailable(2);
        PlayUpdate.check(screen);
        state("check, Play offers version 2");
        PlayUpdate.startFlexible(screen);
        state("startFlexible");
        play.userAcceptsUpdate();
        play.downloadStarts();
        // With 1024 of 4096 bytes reported, the next printed state carries these two byte counts
        // while the download runs.
        play.setTotalBytesToDownload(4096);
        play.setBytesDownloaded(1024);
        state("user accepts, download under way");
        play.downloadCompletes();
        state("download completes");
        // Asked only once the download has completed; Play then shows its install screen, and
        // installCompletes finishes it.
        PlayUpdate.completeUpdate();
        state("completeUpdate");
        play.installCompletes();
        state("install completes");
    }
}
