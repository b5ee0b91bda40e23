package fr.welmevio.connectedpool.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric (this app's host here): starts activities as the system would,
 * follows the ones the app starts, and reads or draws the screen it rests on. Used by the start
 * runner and the tests.
 */
public final class AppHost {

    private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();

    /** The app's singletons live in static fields, which outlive Robolectric's fresh App of each run. */
    private static final String[] SINGLETONS = {
            "fr.welmevio.connectedpool.data_model.DataManager", "fr.welmevio.connectedpool.data_model.SoundPlayer",
            "fr.welmevio.connectedpool.custom_views.DeprecatedDialog", "fr.welmevio.connectedpool.custom_views.SessionExpiredDialog",
            "fr.welmevio.connectedpool.activities.MainActivity", "fr.welmevio.connectedpool.com.http.HTTP_BaseLink",
            "fr.welmevio.connectedpool.com.ble.BLE_Scanner", "fr.welmevio.connectedpool.com.ble.BleManager",
            "fr.welmevio.connectedpool.fragments.AccountFragment", "fr.welmevio.connectedpool.fragments.ProtocolFragment",
            "fr.welmevio.connectedpool.fragments.IndicatorsFragment", "fr.welmevio.connectedpool.fragments.PoolProgrammingFragment",
            "fr.welmevio.connectedpool.fragments.ConnectedPoolFragment", "org.greenrobot.eventbus.EventBus"};

    /** A host for one run: the app's singletons start anew, as in a new process. */
    public AppHost() {
        for (String name : SINGLETONS) {
            try {
                for (java.lang.reflect.Field f : Class.forName(name).getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType().getName().equals(name)) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Launches an activity as the launcher would, then follows what it starts. */
    public Activity launch(Class<? extends Activity> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(intent);
    }

    /** Starts the given intent's activity, then every activity it goes on to start. */
    public Activity start(Intent intent) {
        ActivityController<? extends Activity> c = create(intent);
        return follow(c.get());
    }

    /** Runs the main looper and starts the activities that were asked for, until the app rests. */
    public Activity follow(Activity current) {
        Activity top = current;
        for (int i = 0; i < 20; i++) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(top).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) {
                break;
            }
            ActivityController<? extends Activity> c = create(next);
            top = c.get();
        }
        idle();
        return top;
    }

    /** The lifecycle of an activity this host started, to leave it and come back to it. */
    public ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : mStarted) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    /** The resumed activity that is not finishing, the latest started first. */
    public Activity top() {
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            Activity a = mStarted.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /**
     * Back on the activity under the ones that finished, as the system would: the finished ones
     * are destroyed, and the top one left (still resumed, as follow leaves it) is paused, stopped,
     * restarted and resumed, so its fragments and its onResume run again. Returns it.
     */
    public Activity back() {
        idle();
        ActivityController<? extends Activity> top = null;
        for (int i = mStarted.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStarted.get(i);
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            } else if (top == null && !c.get().isDestroyed()) {
                top = c;
            }
        }
        if (top != null) {
            top.pause().stop().restart().resume();
        }
        idle();
        return top == null ? null : top.get();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> create(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            mStarted.add(c);
            return c;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the services the app asked to start, as the system would: each is created and handed
     * its start command (an IntentService then runs its work on its own thread).
     */
    @SuppressWarnings("unchecked")
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the process lifecycle as the system does at a process start, which Robolectric skips
     * (it creates no manifest provider before the app): ProcessLifecycleOwner, a process-wide
     * object that outlives each run, starts anew with the observers this run's app registered,
     * and is attached to the app as its initializer provider does. ON_START and ON_STOP then
     * follow the activities. Call it before the first activity starts.
     */
    public static void startProcessLifecycle() {
        try {
            LifecycleOwner owner = ProcessLifecycleOwner.get();
            Class<?> cls = owner.getClass();
            LifecycleRegistry registry = new LifecycleRegistry(owner);
            Object[][] fresh = {{"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true},
                    {"mStopSent", true}, {"mRegistry", registry}};
            for (Object[] field : fresh) {
                java.lang.reflect.Field f = cls.getDeclaredField((String) field[0]);
                f.setAccessible(true);
                f.set(owner, field[1]);
            }
            Application app = RuntimeEnvironment.getApplication();
            for (java.lang.reflect.Field f : app.getClass().getDeclaredFields()) {
                if (LifecycleObserver.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    registry.addObserver((LifecycleObserver) f.get(app));
                }
            }
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper (posted runnables and replies delivered to it). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits, running the main looper, until the condition holds or the time is out. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts of the shown TextViews (buttons and fields included), in screen order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            } else if (((TextView) v).getHint() != null) {
                out.add(((TextView) v).getHint().toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics mode). */
    public static void screenshot(Activity a, File file) throws IOException {
        View root = a.getWindow().getDecorView();
        int w = 1080;
        int h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
