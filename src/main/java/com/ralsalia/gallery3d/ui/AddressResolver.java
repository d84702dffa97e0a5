/*
 * Turns a latitude/longitude pair into a readable address without blocking the UI thread. resolve
 * starts a geocoding job on the app's thread pool and at once returns the coordinates as a
 * placeholder string. When the job finishes, its result is posted to the main looper, where
 * deliverAddress joins the address lines and hands them to the callback. The activity and the
 * callback are held only weakly, so if either has been collected the lookup ends silently.
 */
package com.ralsalia.gallery3d.ui;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.ralsalia.gallery3d.app.GalleryApp;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.Future;
import com.ralsalia.gallery3d.util.FutureListener;
import com.ralsalia.gallery3d.util.GeocoderWrapper;
import com.ralsalia.gallery3d.util.ThreadPool;

import java.lang.ref.WeakReference;

public class AddressResolver {
    private final Handler handler;
    /**
     * Replaced on every resolve call, so a result goes to whichever callback is current when it
     * arrives.
     */
    private WeakReference<AddressCallback> listener;
    private final WeakReference<Activity> activityRef ;
    /**
     * Holds only the most recent job; cleared when that job finishes or is cancelled.
     */
    private Future<Address> pendingJob;

    // Looks up the address of the given coordinates on a worker thread.
    private class GeocodeJob implements ThreadPool.Job {
        private double[] coords;

        protected GeocodeJob(double[] coords) {
            this.coords = coords;
        }

        public Address resolveAddress(ThreadPool.JobContext jc) {
            // Yields null when the activity has been collected, and deliverAddress treats null as
            // no result.
            return activityRef == null || activityRef.get() == null ?
                    null : new GeocoderWrapper(activityRef.get()).lookupAddress(coords[0], coords[1], true);
        }

        @Override
        public Object run(ThreadPool.JobContext jc) {
            return resolveAddress(jc);
        }
    }

    public interface AddressCallback {
        void onAddressReady(String address);
    }

    public String resolve(double[] coords, AddressCallback listener,
                          final boolean showLabel) {
        this.listener = new WeakReference<AddressCallback>(listener);

        if (activityRef != null && activityRef.get() != null) {
            final GalleryApp app = (GalleryApp) activityRef.get().getApplication();
            // Resolve the address in the background and post the result
            // back to the UI thread.
            pendingJob = app.getThreadPool().submit(
                    new GeocodeJob(coords), new FutureListener<Address>() {
                        @Override
                        public void onFutureDone(Future<Address> future) {
                            // The field is cleared only if it still refers to this job, so a newer
                            // job started meanwhile stays cancellable; a cancelled job posts
                            // nothing.
                            if (pendingJob == future) pendingJob = null;
                            if (!future.isCancelled()) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        deliverAddress(future.get(), showLabel);
                                    }
                                });
                            }
                        }
                    });
        }

        // The placeholder, built from the two coordinates, is what the caller gets back right
        // away, before any address is known.
        String promptString =
                ComponentInitializer.format("(%f,%f)", coords[0], coords[1]);
        return promptString;
    }

    private void deliverAddress(Address address, boolean showLabel) {
        // Called on UI thread.
        if (address == null) return;
        if (activityRef == null || activityRef.get() == null) return;

        Context context = activityRef.get().getApplicationContext();

        String result = "";
        // If there are no lines, the loop does not run and the result stays empty; otherwise null
        // or empty lines are skipped and the rest are joined with ", ", e.g. "1 Main St", "" and
        // "Springfield" give "1 Main St, Springfield".
        int idx = address.getMaxAddressLineIndex();
        for (int i = 0; i <= idx; i++) {
            String address_line = address.getAddressLine(i);
            if (address_line != null && !address_line.isEmpty()) {
                if (!result.isEmpty()) result += ", ";
                result += address_line;
            }
        }
        // Key 302 is the estimated-location label in DetailStrings, giving "<label> : 1 Main St"
        // when showLabel is set.
        String label = showLabel ? String.format("%s : %s", DetailStrings.getDetailLabel(context,
                302), result) : result;

        if (listener == null || listener.get() == null) {
            return;
        }
        listener.get().onAddressReady(label);
    }

    /**
     * Stops only the job itself; a result already posted to the handler is still delivered.
     */
    public void cancel() {
        if (pendingJob != null) {
            pendingJob.cancel();
            pendingJob = null;
        }
    }

    public AddressResolver(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        // Uses the main looper, so delivery runs on the UI thread whichever thread calls resolve.
        handler = new Handler(Looper.getMainLooper());
    }
}
