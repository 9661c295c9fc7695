/*
 * Drives one scripted run inside a Robolectric test. run prepares the device, turns the remote:
 * steps into Remote Config defaults, launches the launcher activity, then performs the other steps
 * in order. Activities are kept as a stack of controllers with a parallel list of request codes,
 * so settle can pause, finish and destroy them and pass results back the way Android does. After
 * each step, print writes to standard output the top screen's visible texts, the dialog over it,
 * its connection state field and any new toast.
 */
package com.syreno.hideme.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: launches the manifest's launcher activity in the host (Robolectric) as Android
 * would, lets the first launch run, then performs each user step of the system property "steps"
 * (separated by ";"), printing what the screen shows after each. Steps: tap:ID, nav:ID (drawer),
 * click:TEXT, back, wait:SECONDS, rotate, restart, offline, online, deny-vpn, install:PACKAGE,
 * remote:KEY=VALUE (this run's Remote Config values, set before the launch), open:CLASS (an
 * activity of the app, named relative to its package, started by explicit intent).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Started activities, with the screen on top last; requestCodes holds each one's request code
     * at the same index, and -1 means no result was asked for.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * Set by deny-vpn; from then on, settle answers request code 70 with cancelled.
     */
    private boolean denyVpn;
    /**
     * Number of toasts already printed, so print reports only a newer one.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        Host.prepareDevice();
        // An unset property splits into a single empty step, which both loops skip.
        String[] steps = System.getProperty("steps", "").split(";");
        Map<String, Object> remote = new HashMap<>();
        for (String step : steps) {
            if (step.startsWith("remote:")) {
                // The key runs from index 7, just after the colon, to the first '=', and the value
                // is everything after it, so remote:k=x=y gives k and "x=y"; a remote: step
                // without '=' throws here.
                remote.put(step.substring(7, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            }
        }
        // Values stay the raw strings from the steps and are set before the first launch below.
        FirebaseRemoteConfig.getInstance().setDefaults(remote);
        System.out.println("== first launch");
        // -1 records that no screen waits for a result from the launcher activity.
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), -1);
        // The first launch gets 10 seconds of real time, while each later step gets 1.5 seconds.
        settle(10000);
        print();
        for (String step : steps) {
            if (!step.isEmpty() && !step.startsWith("remote:")) {
                System.out.println("== " + step);
                perform(step.trim());
                // A second passes for the user: animations and page changes finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                settle(1500);
                print();
            }
        }
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Null once the stack is empty, which settle and print take to mean the app has closed.
     */
    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void perform(String step) throws ClassNotFoundException, IOException {
        // For a step without ':' the whole step becomes arg, because indexOf returns -1.
        String arg = step.substring(step.indexOf(':') + 1);
        // Taken before acting, so back closes a dialog that shows now instead of the screen behind
        // it.
        Dialog dialog = dialog();
        if (step.startsWith("tap:") || step.startsWith("click:")) {
            // tap: takes arg as an id entry name in the app's package; getIdentifier gives 0 for
            // an unknown name.
            int id = app().getResources().getIdentifier(arg, "id", app().getPackageName());
            View v = find(step.startsWith("tap:") ? x -> x.getId() == id
                    : x -> x instanceof TextView && arg.equalsIgnoreCase(((TextView) x).getText().toString()));
            // Climbs to the nearest clickable ancestor, since a matched label often sits inside a
            // clickable row; at the root it stops and clicks the root even if that is not
            // clickable.
            while (v != null && !v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            if (v == null) {
                System.out.println("  (nothing on screen for " + step + ")");
            } else {
                v.performClick();
            }
        } else if (step.startsWith("nav:")) {
            // Needs the top screen to have a view with id nav_view; the menu item is then run as
            // if tapped, with flags 0.
            NavigationView nav = top().findViewById(app().getResources().getIdentifier("nav_view", "id", app().getPackageName()));
            nav.getMenu().performIdentifierAction(app().getResources().getIdentifier(arg, "id", app().getPackageName()), 0);
        } else if (step.equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                top().onBackPressed();
            }
        } else if (step.startsWith("wait:")) {
            // Advances the looper's clock by the given seconds and runs whatever falls due; no
            // real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(arg)));
        } else if (step.equals("rotate")) {
            // The top activity is destroyed and rebuilt with its saved state, as on a
            // configuration change, while its controller stays in the stack.
            stack.get(stack.size() - 1).recreate();
        } else if (step.equals("restart")) {
            // Both lists shrink together; the request code goes first, while stack.size() - 1 is
            // still the index of the last entry. Each activity then goes through pause, stop and
            // destroy.
            while (!stack.isEmpty()) {
                requestCodes.remove(stack.size() - 1);
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
            launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), -1);
        } else if (step.equals("offline") || step.equals("online")) {
            boolean online = step.equals("online");
            // A null active network reads as no connection; online installs a connected Wi-Fi
            // network.
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
            if (online) {
                // The API server follows the network, so requests fail while offline and reach a
                // freshly started server after online.
                Host.startApiServer();
            } else {
                Host.stopApiServer();
            }
        } else if (step.equals("deny-vpn")) {
            denyVpn = true;
            // VpnService.prepare now returns an intent instead of null, so consent has to be asked
            // for.
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        } else if (step.startsWith("open:")) {
            // open:SettingsActivity becomes the app's package name, a dot, then SettingsActivity.
            launch(new Intent().setClassName(app(), app().getPackageName() + "." + arg), -1);
        } else if (step.startsWith("install:")) {
            // Only the package name is filled in before the package is registered with the shadow
            // package manager.
            PackageInfo info = new PackageInfo();
            info.packageName = arg;
            shadowOf(app().getPackageManager()).installPackage(info);
        } else {
            System.out.println("  (unknown step)");
        }
    }

    /**
     * Runs the looper and the services; launches the app's own activities that were started,
     * answers system screens as the user would and hands results back, as Android does.
     */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Stops when the time is up or as soon as no activity is left.
        while (System.currentTimeMillis() < end && top() != null) {
            // A condition that is always true, with timeout 0, makes idleUntil do exactly one
            // pass.
            Host.idleUntil(() -> true, 0);
            // A frame is drawn, which ends scrolls such as a page change.
            top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            // Plain startActivity calls come back here too, with request code -1; one started
            // activity is handled per pass.
            ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
            // Activities of the app's own package are built and pushed together with their request
            // code; anything else is only printed.
            if (started != null && started.intent.getComponent() != null
                    && started.intent.getComponent().getPackageName().equals(app().getPackageName())) {
                launch(started.intent, started.requestCode);
            } else if (started != null) {
                Intent i = started.intent;
                System.out.println("  opens outside the app: " + i.getAction() + " "
                        + (i.getData() != null ? i.getData() : "") + (i.getPackage() != null ? i.getPackage() : ""));
                // Only a start for result gets an answer; an outside screen opened by plain
                // startActivity is just printed.
                if (started.requestCode >= 0) {
                    // The user answers: the overlay setting returns cancelled (the host granted it
                    // already), the VPN dialog as deny-vpn says, a share comes back done.
                    boolean cancelled = started.requestCode == 100 || (started.requestCode == 70 && denyVpn);
                    shadowOf(top()).callOnActivityResult(started.requestCode,
                            cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
                }
            } else if (top().isFinishing()) {
                // Reached only when nothing new was started in this pass; the finished screen
                // leaves both lists.
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                done.pause().stop().destroy();
                // When the stack empties, top() becomes null and the while condition ends settle.
                if (top() == null) {
                    System.out.println("  the app closed");
                } else {
                    // A screen launched with a request code hands its result code and intent to
                    // the one below before that one resumes, matching Android's order of
                    // onActivityResult before onResume.
                    if (requestCode >= 0) {
                        shadowOf(top()).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(),
                                shadowOf(done.get()).getResultIntent());
                    }
                    stack.get(stack.size() - 1).resume();
                }
            } else {
                // Nothing to handle, so real time passes for other threads to deliver.
                Thread.sleep(10);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws ClassNotFoundException {
        // The covered screen is only paused and stays created while the new one sits above it.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        // The class comes from the intent's component, so an intent without one cannot be
        // launched; setup runs the activity through create, start and resume until it is visible.
        stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName()), intent).setup());
        // Appended at the same index as the controller, keeping the two lists parallel.
        requestCodes.add(requestCode);
    }

    private void print() throws IllegalAccessException {
        Activity top = top();
        if (top == null) {
            System.out.println("screen: none, the app is closed");
            return;
        }
        String state = "";
        try {
            // getDeclaredField searches only the top activity's own class, not its superclasses.
            Field f = top.getClass().getDeclaredField("connectionState");
            f.setAccessible(true);
            state = ", connection state " + f.get(top);
        } catch (NoSuchFieldException e) {
            // Only the main screen has a connection state.
        }
        System.out.println("screen: " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"" + state);
        System.out.println("  shows: " + texts(top.getWindow().getDecorView(), new StringBuilder()));
        if (dialog() != null) {
            System.out.println("dialog on top: " + texts(dialog().getWindow().getDecorView(), new StringBuilder()));
        }
        // shownToastCount covers every toast shown, so only the latest of any new ones is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static boolean onScreen(View v) {
        // A view counts as on screen when it and its ancestors are visible and some part of it
        // lies inside the window.
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /** The texts shown, and the ids of images and other views without text. */
    private static StringBuilder texts(View v, StringBuilder out) {
        if (!onScreen(v)) {
            return out;
        }
        // Non-empty text goes in brackets, and switches and check boxes add their state, for
        // example [Auto connect: on].
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('[').append(((TextView) v).getText())
                    .append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? ": on" : ": off") : "").append("] ");
        } else if (!(v instanceof ViewGroup) && v.getId() > 0xffffff) {
            out.append('<').append(v.getResources().getResourceEntryName(v.getId())).append("> ");
        }
        // Children are visited in order, so the output follows the layout; an off-screen view
        // hides its whole subtree.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** The dialog shown over the top screen, if any. */
    private Dialog dialog() {
        // The newest dialog is last, so searching from the end finds the latest one first.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            // Unwraps theme wrappers down to the Activity, so a dialog is matched to the screen it
            // was created for.
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // Dismissed dialogs and dialogs of screens further down the stack are skipped.
            if (shown.get(i).isShowing() && c == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The first view on screen that matches: in the dialog on top while one shows. */
    private View find(Predicate<View> match) {
        // While a dialog shows, views of the screen under it cannot be found.
        return find((dialog() != null ? dialog().getWindow() : top().getWindow()).getDecorView(), match);
    }

    private static View find(View v, Predicate<View> match) {
        // An off-screen view is skipped together with all its children.
        if (!onScreen(v)) {
            return null;
        }
        // Depth-first with the parent before its children, so the outermost match wins.
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
