/*
 * Tracks Google Play in-app update state in static volatile fields and launches immediate or
 * flexible update flows. The public entry points post their work to the UI thread. There,
 * manager() creates the AppUpdateManager on first use and registers the install listener and a
 * resume hook. Each getAppUpdateInfo result is copied into fields by read(), and start() launches
 * the Play flow. Callers poll state() for progress and call clearRequests to reset finished
 * request results.
 */
package com.galrevia.update;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

// Play 인앱 업데이트 확인과 요청 결과를 정적 필드에 보관하고 state()로 노출한다.
public final class PlayUpdate {
    /**
     * Values held by immediate and flexible. PENDING lasts while update info is being fetched.
     * STARTED means a flow was launched, or an update is already downloaded or in progress.
     * UNAVAILABLE covers every other outcome.
     */
    public static final int REQUEST_NONE = 0;
    public static final int REQUEST_PENDING = 1;
    public static final int REQUEST_STARTED = 2;
    public static final int REQUEST_UNAVAILABLE = 3;

    /**
     * Values held by check.
     */
    public static final int CHECK_IDLE = 0;
    public static final int CHECK_RUNNING = 1;
    public static final int CHECK_DONE = 2;
    public static final int CHECK_FAILED = 3;
    private static final String TAG = "PlayUpdate";
    /**
     * Passed to startUpdateFlowForResult, so the host activity's result callback can tell the two
     * flow types apart.
     */
    private static final int REQUEST_CODE_IMMEDIATE = 20791;
    private static final int REQUEST_CODE_FLEXIBLE = 20792;

    /**
     * When true, each successful refresh relaunches the immediate flow if a developer-triggered
     * update is still in progress.
     */
    private static volatile boolean required;
    @Nullable
    private static AppUpdateManager manager;
    /**
     * Only activities of exactly this class trigger a refresh on resume; subclasses do not match.
     */
    @Nullable
    private static Class<?> host;
    private static volatile int check = CHECK_IDLE;
    private static volatile int immediate = REQUEST_NONE;
    private static volatile int flexible = REQUEST_NONE;
    private static volatile int availability = UpdateAvailability.UNKNOWN;
    /**
     * installStatus, downloaded and total are written both by read() and by the listener, so
     * whichever ran last wins.
     */
    private static volatile int installStatus = InstallStatus.UNKNOWN;
    private static volatile int availableVersion;
    private static volatile long downloaded;
    private static volatile long total;
    private static volatile int allowed;
    private static volatile int errorCode = InstallErrorCode.NO_ERROR;
    // 즉시 업데이트가 한 번 시작되면 호스트 화면으로 돌아올 때마다 다시 띄운다.
    private static volatile boolean immediateStarted;

    /**
     * Keeps download progress current between info fetches. errorCode is updated only here, never
     * by read().
     */
    private static final InstallStateUpdatedListener listener = state -> {
        installStatus = state.installStatus();
        downloaded = state.bytesDownloaded();
        total = state.totalBytesToDownload();
        errorCode = state.installErrorCode();
    };

    // 처음 호출한 Activity를 호스트로 삼아, 그 화면이 재개될 때마다 상태를 갱신한다.
    @NonNull
    private static synchronized AppUpdateManager manager(@NonNull Activity activity) {
        // Returns early once created, so the host class, listener and callbacks are set up only
        // for the first activity that calls it.
        if (manager != null) return manager;
        // Uses the application context so the long-lived static manager does not keep the activity
        // alive.
        manager = AppUpdateManagerFactory.create(activity.getApplicationContext());
        host = activity.getClass();
        manager.registerListener(listener);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle state) {
            }

            public void onActivityStarted(@NonNull Activity activity) {
            }

            public void onActivityResumed(@NonNull Activity activity) {
                // Passes user=false, so this automatic refresh goes through the same code path as
                // a manual check.
                if (activity.getClass() == host) refresh(activity, false);
            }

            public void onActivityPaused(@NonNull Activity activity) {
            }

            public void onActivityStopped(@NonNull Activity activity) {
            }

            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle out) {
            }

            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
        return manager;
    }

    public static void check(@Nullable Activity activity) {
        // A null activity marks the check failed without logging anything.
        if (activity == null) {
            check = CHECK_FAILED;
            return;
        }
        try {
            // runOnUiThread runs the refresh immediately if already on the UI thread, otherwise it
            // queues it.
            activity.runOnUiThread(() -> refresh(activity, true));
        } catch (Throwable throwable) {
            fail("check", throwable);
        }
    }

    /**
     * Turning it off does not stop relaunches once immediateStarted is set.
     */
    public static void setRequired(@Nullable Activity activity, boolean enabled) {
        required = enabled;
        if (enabled) check(activity);
    }

    private static void refresh(@Nullable Activity activity, boolean user) {
        if (manager == null && !user) return;
        try {
            // Set before the async call, so state() shows a running check until one of the
            // listeners replaces it.
            check = CHECK_RUNNING;
            final Task<AppUpdateInfo> task = manager(activity).getAppUpdateInfo();
            task.addOnSuccessListener(info -> {
                read(info);
                check = CHECK_DONE;
                // With required false and no immediate flow started yet, a refresh only updates
                // the state fields.
                if (!required && !immediateStarted) return;
                // An update that has already downloaded is not relaunched; installing it is left
                // to completeUpdate.
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        && info.installStatus() != InstallStatus.DOWNLOADED) {
                    start(activity, info, AppUpdateType.IMMEDIATE);
                }
            });
            // fail() marks the check failed and demotes any pending request to UNAVAILABLE.
            task.addOnFailureListener(throwable -> fail("check", throwable));
        } catch (Throwable throwable) {
            fail("check", throwable);
        }
    }

    private static void read(@NonNull AppUpdateInfo info) {
        availability = info.updateAvailability();
        installStatus = info.installStatus();
        availableVersion = info.availableVersionCode();
        downloaded = info.bytesDownloaded();
        total = info.totalBytesToDownload();
        // 허용된 업데이트 유형: 1 = 즉시, 2 = 유연
        int mask = 0;
        // For example, if both types are allowed, mask becomes 1 | 2 = 3.
        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) mask |= 1;
        if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) mask |= 2;
        allowed = mask;
    }

    private static void fail(@NonNull String operation, @Nullable Throwable throwable) {
        check = CHECK_FAILED;
        // Only PENDING requests are demoted; STARTED and NONE results stay as they are.
        if (immediate == REQUEST_PENDING) immediate = REQUEST_UNAVAILABLE;
        if (flexible == REQUEST_PENDING) flexible = REQUEST_UNAVAILABLE;
        Log.w(TAG, operation + ": " + throwable);
    }

    public static void startImmediate(@Nullable Activity activity) {
        request(activity, AppUpdateType.IMMEDIATE);
    }

    public static void startFlexible(@Nullable Activity activity) {
        request(activity, AppUpdateType.FLEXIBLE);
    }

    private static void request(@Nullable Activity activity, int type) {
        // Marked pending before any async work, so state() shows it right away until a listener
        // stores the outcome.
        if (type == AppUpdateType.IMMEDIATE) immediate = REQUEST_PENDING;
        else flexible = REQUEST_PENDING;
        if (activity == null) {
            unavailable(type);
            return;
        }
        try {
            activity.runOnUiThread(() -> {
                try {
                    final Task<AppUpdateInfo> task = manager(activity).getAppUpdateInfo();
                    task.addOnSuccessListener(info -> {
                        read(info);
                        check = CHECK_DONE;
                        // An update that has already downloaded is installed through
                        // completeUpdate, whichever type was requested.
                        if (info.installStatus() == InstallStatus.DOWNLOADED) {
                            setResult(type, REQUEST_STARTED);
                            complete();
                            return;
                        }
                        final boolean developerUpdate = info.updateAvailability()
                                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
                        final boolean allowedUpdate = info.updateAvailability()
                                == UpdateAvailability.UPDATE_AVAILABLE
                                && info.isUpdateTypeAllowed(type);
                        // For a flexible request during a developer-triggered update, no new flow
                        // is launched; it only counts as started. UPDATE_AVAILABLE launches a flow
                        // only if the type is allowed, and any other availability ends as
                        // UNAVAILABLE.
                        if (developerUpdate && type == AppUpdateType.FLEXIBLE) {
                            setResult(type, REQUEST_STARTED);
                        } else if (developerUpdate || allowedUpdate) {
                            start(activity, info, type);
                        } else {
                            unavailable(type);
                        }
                    });
                    // unavailable() sets this type's result even if fail() found it no longer
                    // pending.
                    task.addOnFailureListener(throwable -> {
                        fail("request", throwable);
                        unavailable(type);
                    });
                } catch (Throwable throwable) {
                    fail("request", throwable);
                    unavailable(type);
                }
            });
        } catch (Throwable throwable) {
            fail("request", throwable);
            unavailable(type);
        }
    }

    private static void start(@NonNull Activity activity, @NonNull AppUpdateInfo info, int type) {
        try {
            final int code = type == AppUpdateType.IMMEDIATE
                    ? REQUEST_CODE_IMMEDIATE : REQUEST_CODE_FLEXIBLE;
            // Returns false when Play cannot show the flow, and that case is recorded as
            // UNAVAILABLE.
            final boolean started = manager(activity).startUpdateFlowForResult(
                    info, activity, AppUpdateOptions.newBuilder(type).build(), code);
            if (started && type == AppUpdateType.IMMEDIATE) {
                // This class never clears the flag, so later refreshes can relaunch the immediate
                // flow even after setRequired(false).
                immediateStarted = true;
            }
            setResult(type, started ? REQUEST_STARTED : REQUEST_UNAVAILABLE);
        } catch (Throwable throwable) {
            // Unlike fail(), a failure here leaves check unchanged and marks only this request
            // type unavailable.
            Log.w(TAG, "start: " + throwable);
            unavailable(type);
        }
    }

    private static void setResult(int type, int value) {
        if (type == AppUpdateType.IMMEDIATE) immediate = value;
        else flexible = value;
    }

    private static void unavailable(int type) {
        setResult(type, REQUEST_UNAVAILABLE);
    }

    /**
     * Does nothing if no manager has been created yet.
     */
    public static void completeUpdate() {
        try {
            complete();
        } catch (Throwable throwable) {
            Log.w(TAG, "complete: " + throwable);
        }
    }

    private static void complete() {
        // Reads the field once so the null check and the call use the same instance.
        final AppUpdateManager current = manager;
        if (current != null) {
            current.completeUpdate().addOnFailureListener(throwable ->
                    Log.w(TAG, "complete: " + throwable));
        }
    }

    // 쉼표로 구분한 상태 문자열
    @NonNull
    public static String state() {
        // Ten fields in a fixed order that callers parse by position. For example, after a
        // successful check that launched the immediate flow, the first field is 2 (CHECK_DONE) and
        // the seventh is 2 (REQUEST_STARTED).
        return check + "," + availability + "," + allowed + ","
                + installStatus + "," + downloaded + "," + total + ","
                + immediate + "," + flexible + ","
                + availableVersion + "," + errorCode;
    }

    // 대기 중인 요청은 그대로 두고, 끝난 요청 상태만 초기화한다.
    public static void clearRequests() {
        // A pending request is left alone so its async outcome is not lost.
        if (immediate != REQUEST_PENDING) immediate = REQUEST_NONE;
        if (flexible != REQUEST_PENDING) flexible = REQUEST_NONE;
    }
}
