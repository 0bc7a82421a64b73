package com.pritafen.animemusicoffline;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part for the app's services under Robolectric, which only records what is started or
 * bound: this shadow of ContextImpl queues each startService, startForegroundService and
 * bindService, and {@link #settle} runs them in order as Android would (one instance a service,
 * created on first use, onStartCommand with rising start ids, onBind handed to the connection,
 * onDestroy once the service stops itself for its last start), waits for the services' worker
 * threads and the AsyncTasks, and delivers what is posted to the main looper, until nothing is
 * left to do. robolectric.properties installs it for every test and the start; each test begins
 * with {@link #newProcess}.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {

    /**
     * Guarded by its own monitor, since the app may start or bind services from worker threads.
     * The other statics are used from the thread that calls settle.
     */
    private static final ArrayDeque<Runnable> requests = new ArrayDeque<>();
    /**
     * One controller for each service class name gives each service a single instance. Insertion
     * order makes stopServices check services in the order they were created.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Kept per instance, so a service built again after it is destroyed counts from 1 anew.
     */
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();
    private static final ExecutorService backgroundThreads = Executors.newCachedThreadPool();
    private static final AtomicInteger runningTasks = new AtomicInteger();
    private static final List<Thread> endingWorkers = new ArrayList<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // Deferred, as on Android, where the service is created and started after the caller
        // returns. A bad class name therefore fails only when the request runs.
        queue(() -> {
            Service service = service(intent);
            // The first start gives 1, the next 2, and so on.
            int startId = lastStartIds.merge(service, 1, Integer::sum);
            service.onStartCommand(intent, 0, startId);
        });
        return intent.getComponent();
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // Binding creates the service if needed but adds no start id. A service that is only bound
        // is never destroyed by stopServices.
        queue(() -> connection.onServiceConnected(intent.getComponent(), service(intent).onBind(intent)));
        return true;
    }

    /**
     * Unbinding does nothing, so the service lives on until it stops itself or destroy is called.
     */
    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
    }

    /**
     * The running instance of a service, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Ends a running IntentService as Android does once it has stopped itself: onDestroy at once,
     * while its worker still ends the request that it runs, which settle waits for.
     */
    public static void destroy(Class<? extends IntentService> serviceClass) {
        // The service must be running; otherwise the controller is null and the next line throws.
        ServiceController<? extends Service> controller = running.remove(serviceClass.getName());
        lastStartIds.remove(controller.get());
        try {
            // The worker's thread is taken before onDestroy quits its looper, so settle can join
            // it once the request in hand is done.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            endingWorkers.add(((Looper) looper.get(controller.get())).getThread());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        controller.destroy();
    }

    /**
     * Runs what the app asked for and waits for what it set going, until all is quiet.
     */
    public static void settle() {
        // Each pass runs a request or waits on background work. After 10000 passes the app is
        // taken to be looping for good.
        for (int pass = 0; pass < 10000; pass++) {
            // Delivers what the last step posted before the next request runs, keeping the order
            // of Android's main thread.
            shadowMainLooper().idle();
            // Only one request runs per pass, so what it posts is delivered before the next
            // request.
            if (runRequest()) {
                continue;
            }
            // Waits only once the queue is empty. Any work done means another pass, since that
            // work may have queued or posted more.
            boolean busy = waitForBackground();
            // Runs after the wait, so stopSelf calls made on worker threads are seen.
            busy |= stopServices();
            // Checked again because background threads may have queued or posted during this pass.
            if (!busy && shadowMainLooper().isIdle() && requests.isEmpty()) {
                return;
            }
        }
        throw new IllegalStateException("The app did not settle");
    }

    /**
     * Runs the requests queued so far and what they post to the main looper, without waiting for
     * the work that they start in the background.
     */
    public static void runRequests() {
        // Idles at least once, even with nothing queued.
        do {
            shadowMainLooper().idle();
        } while (runRequest());
    }

    /**
     * Starts a test as a new process of the app: no service runs, LocalBroadcastManager, a static
     * of the app's, starts again with no receivers, and AsyncTasks run on threads that settle can
     * wait for.
     */
    public static void newProcess() {
        // A worker left over from the previous test may still be queueing.
        synchronized (requests) {
            requests.clear();
        }
        running.clear();
        lastStartIds.clear();
        endingWorkers.clear();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clears the singleton so the next getInstance builds a fresh one.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before the task is handed over, so waitForBackground never sees zero between
            // submit and start. The finally uncounts it even when it throws.
            runningTasks.incrementAndGet();
            backgroundThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
    }

    private static void queue(Runnable request) {
        synchronized (requests) {
            requests.add(request);
        }
    }

    private static boolean runRequest() {
        Runnable request;
        synchronized (requests) {
            request = requests.poll();
        }
        if (request != null) {
            request.run();
        }
        return request != null;
    }

    private static Service service(Intent intent) {
        // The intent must name a component, or this throws.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // create runs onCreate once per instance. An unknown class becomes an
                // IllegalArgumentException.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
        }
        return controller.get();
    }

    private static boolean waitForBackground() {
        boolean busy = false;
        // Polls every 5 ms with no time limit.
        while (runningTasks.get() > 0) {
            busy = true;
            sleep();
        }
        for (Thread worker : endingWorkers) {
            try {
                // Waits up to 60 seconds for each worker; one still alive after that is dropped
                // all the same.
                worker.join(60000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        busy |= !endingWorkers.isEmpty();
        endingWorkers.clear();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            CountDownLatch processed = new CountDownLatch(1);
            // A marker posted to each other looper runs only after the messages already queued, so
            // waiting for it waits for them. A looper that has quit refuses the post and is
            // skipped.
            if (looper != Looper.getMainLooper() && new Handler(looper).post(processed::countDown)) {
                try {
                    processed.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return busy;
    }

    /**
     * Destroys each service that stopped itself for its last start.
     */
    private static boolean stopServices() {
        boolean stopped = false;
        // Copied first, since the loop removes entries.
        for (Map.Entry<String, ServiceController<? extends Service>> entry : running.entrySet().toArray(new Map.Entry[0])) {
            Service service = entry.getValue().get();
            ShadowService shadow = Shadow.extract(service);
            // Only a stopSelf with the latest start id stops the service, as on Android. A service
            // with no start id is left alone.
            if (shadow.isStoppedBySelf() && lastStartIds.get(service) != null
                    && shadow.getStopSelfId() == lastStartIds.get(service)) {
                running.remove(entry.getKey());
                lastStartIds.remove(service);
                entry.getValue().destroy();
                stopped = true;
            }
        }
        return stopped;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
