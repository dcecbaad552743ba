package com.drarovik.melim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to its caller, for the start and the tests alike:
 * it runs the services the app starts, connects bindService to the real service, prepares a
 * managed dialog at every show, answers permission requests as a user would, and gives the media
 * shadows their media info.
 */
public final class Host {

    /** Every track plays for a second, as the bundled ones last. */
    public static final int TRACK_MILLIS = 1000;

    /**
     * Keyed by class name: one instance per service class, as on a device.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Keeps rising across pumps and tests; install does not reset it.
     */
    private static int startId;

    private Host() {
    }

    /** Connects bindService to the real service: named in robolectric.properties. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
            // onBind runs at every bindService; the connection is posted to the main looper, so
            // the caller must pump before it is connected.
            final IBinder binder = service(intent).onBind(intent);
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
            return true;
        }
    }

    /** Prepares a managed dialog at every show, as Android does: named in robolectric.properties. */
    @Implements(Activity.class)
    public static class PreparingActivity extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(final int id, final Bundle args) {
            final Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // onPrepareDialog is protected, so it is called by reflection, before the show, as
                // Android orders it.
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }
    }

    /** Starts a new device: no service runs yet; media has its info. */
    public static void install() {
        services.clear();
        // Every data source gets a 1000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset is known by its place in the apk, the same at every openFd.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** The running instance of a service class, created as Android creates it. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(final Class<T> cls) {
        return (T) service(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    static Service service(final Intent intent) {
        // The intent must name an explicit component.
        final String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                // create() runs only onCreate; onStartCommand is called later from
                // runStartedServices.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            }
            catch (final ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** Runs the app until nothing is left to do. */
    public static void pump() {
        pumpUntil(null, 10000);
    }

    /** Runs the main looper and the started services until done holds (or, with no condition, all is quiet). */
    public static boolean pumpUntil(final BooleanSupplier done, final long timeoutMillis) {
        // A wall-clock limit: slow service threads use it up too.
        final long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            final boolean worked = runStartedServices();
            // The condition is checked after every round, even a busy one, so a wait ends as soon
            // as it holds.
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            if (worked) {
                quiet = 0;
                continue;
            }
            // With no condition, the run counts as quiet after 11 idle rounds in a row, about 220
            // ms of 20 ms sleeps.
            if (done == null && ++quiet > 10) {
                return true;
            }
            try {
                Thread.sleep(20);
            }
            catch (final InterruptedException e) {
                // Restores the interrupt flag and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static boolean runStartedServices() {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean worked = false;
        Intent intent;
        // Drains the queue, so a service started during another's onStartCommand runs in the same
        // round.
        while ((intent = app.getNextStartedService()) != null) {
            service(intent).onStartCommand(intent, 0, ++startId);
            worked = true;
        }
        return worked;
    }

    /** The user answers the activity's last permission request. */
    public static void answerPermissions(final Activity activity, final boolean grant) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same answer.
        final int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Granted before the callback, so a permission check inside the callback already sees
            // it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Gives a bundled asset a tag, as its file would hold it. */
    public static void tag(final String assetPath, final int key, final String value) throws IOException {
        // The descriptor is keyed through the transform set in install, so the retriever finds
        // this tag when the asset is opened again.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(assetPath)) {
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        }
    }
}
