/*
 * Stands in for the system under Robolectric. Activities and services the app starts are only
 * recorded, so settle keeps draining the main looper, building the recorded starts through
 * Robolectric controllers, and tearing down finished activities and self-stopped services until a
 * pass changes nothing. Tests use launch, launchPastTerms and logIn, then read top() or wait with
 * await. shutdown tears everything down and resets two app statics by reflection. screen renders
 * the visible text of an activity, the dialog over it and any new toast.
 */
package com.selletra.intercom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which records startActivity, startService and stopSelf
 * without running them: it builds what the app asked for and destroys what finished or stopped.
 */
public class AppHost {
    /**
     * Static, so a toast that one screen call reported is not reported again by a later one, even
     * from another host.
     */
    private static Toast lastToast;
    /**
     * Kept in start order, so the last entry is the top.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from the manifest's launcher intent and settles. */
    public Activity launch() {
        // setPackage limits the query to this app, and the first match is taken as the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // The intent is given an explicit class so startActivity can load it by name.
        startActivity(launcher.setClassName(app(), info.activityInfo.name));
        return settle();
    }

    /** Starts the app, accepts the terms, and returns the screen it ends on (the assistant, with no account). */
    public Activity launchPastTerms() {
        launch().findViewById(R.id.bTermsAccept).performClick();
        return settle();
    }

    /** On the assistant: types the credentials, connects, and returns the screen it ends on. */
    public Activity logIn(String username, String password) {
        Activity assistant = top();
        ((TextView) assistant.findViewById(R.id.assistant_username)).setText(username);
        ((TextView) assistant.findViewById(R.id.assistant_password)).setText(password);
        assistant.findViewById(R.id.assistant_connect).performClick();
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        try {
            // Only explicit intents can be built; settle passes only those that name this package.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume and makes it visible, so
            // its views can be clicked at once.
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A service that is already running gets another start command, not a second instance,
            // as on a device.
            for (ServiceController<? extends Service> s : services) {
                if (s.get().getClass() == cls) {
                    s.startCommand(0, 1);
                    return;
                }
            }
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and the host's part until nothing more happens; returns the top activity. */
    public Activity settle() {
        // One pass can cause more work, such as a new activity starting a service or finishing
        // itself, so the loop repeats until a full pass changes nothing.
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
                if (shadowOf(s.get()).isStoppedBySelf()) {
                    services.remove(s);
                    s.destroy();
                    changed = true;
                }
            }
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            List<Intent> started = new ArrayList<>(); // Robolectric gives the latest first; built in start order
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) started.add(0, intent);
            for (Intent i : started) {
                // Implicit intents and those for other apps are consumed here and never built; a
                // test that needs one must read it before settling.
                if (i.getComponent() != null && i.getComponent().getPackageName().equals(app().getPackageName())) {
                    startActivity(i);
                    changed = true;
                }
            }
            for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
                if (a.get().isFinishing()) {
                    activities.remove(a);
                    // Driving pause, stop and destroy runs the activity's own teardown code.
                    a.pause().stop().destroy();
                    changed = true;
                }
            }
        }
        return top();
    }

    /** Settles until done holds, for at most the given seconds (answers come from another thread); tells if it holds. */
    public boolean await(BooleanSupplier done, int seconds) throws InterruptedException {
        // seconds*50 passes of 20 ms each: 10 gives up to 500 passes, about 10 s plus the time
        // settling takes.
        for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
        // Checked once more, so a condition met on the last pass still counts.
        return done.getAsBoolean();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (ActivityController<? extends Activity> a : activities) {
            if (a.get().getClass() == cls) return (T) a.get();
        }
        return null;
    }

    /** Destroys every activity and service, so the app's statics are clear for the next test. */
    public void shutdown() {
        // Activities go from the top down, the reverse of their start order.
        for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).pause().stop().destroy();
        for (ServiceController<? extends Service> s : services) s.destroy();
        activities.clear();
        services.clear();
        // As a new process would: the manager and the cached terms check start again
        setStatic(ZCustomManager.class, "ourInstance", null);
        setStatic(TermsActivity.class, "checkApprobeLegalConditionCached", true);
    }

    /**
     * A missing field or a failed set becomes an IllegalStateException.
     */
    public static void setStatic(Class<?> cls, String field, Object value) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity's name, its visible text, and the text of a dialog shown over it. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity == null ? "(no activity)" : activity.getClass().getSimpleName());
        if (activity != null) texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n[dialog]");
            texts(dialog.getWindow().getDecorView(), out);
        }
        Toast toast = ShadowToast.getLatestToast();
        // A toast is appended only the first time it is seen.
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            out.append("\n[toast]");
            // A toast with a custom view is walked for text; one with no view has its text read
            // directly.
            if (toast.getView() != null) texts(toast.getView(), out);
            else out.append("\n  ").append(ShadowToast.getTextOfLatestToast());
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            // Password fields show as three bullets, so typed secrets never reach the output.
            boolean hidden = text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod;
            out.append("\n  ").append(hidden ? "\u2022\u2022\u2022" : text.getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
