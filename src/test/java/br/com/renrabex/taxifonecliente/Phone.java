/*
 * Runs the app interactively under Robolectric, with the test method as the entry point and main
 * running it through JUnit. run starts the servers of StubServers, opens the launcher activity or
 * the link in PHONE_LINK, then loops over standard input: each line goes through command, then
 * settle, then print. The class keeps its own back stack of Screen entries; start, finish, pause
 * and settle drive each activity controller through its lifecycle, deliver results to callers and
 * replay the activities and services the app started. Permission requests wait in askedPermissions
 * until a command answers them, and the lookup helpers find views by id name or text among what is
 * on screen.
 */
package br.com.renrabex.taxifonecliente;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubs.StubServers;

/**
 * The start command (README): the app on a phone. Starts the stand-ins of stubs/, launches the
 * manifest's launcher activity under Robolectric with the app's own Application and resources,
 * prints the screen, then reads commands from standard input, one a line, and prints the screen
 * after each. Not a test: surefire runs no class of this name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {

    /**
     * Printed for any command word that is not recognised.
     */
    private static final String HELP = "commands: tap ID|TEXT | type ID TEXT | back | menu ID | dialog positive|negative|neutral|N"
            + " | item ID N | location LAT LNG | js METHOD ARGS | wait SECONDS | shot FILE | restart | quit";

    public static void main(String[] args) {
        // The exit status is 0 only when run ended without a failure; failure traces go to
        // standard output.
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** An activity of the back stack, with the one that started it and its request code. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen caller;
        /**
         * -1 when started without expecting a result; finish only delivers a result for a code of
         * 0 or more.
         */
        int requestCode;
        /**
         * Track which lifecycle calls were made, so pause, stop and restart are each issued once
         * and in order.
         */
        boolean resumed;
        boolean stopped;
    }

    /**
     * Index 0 is the bottom of the stack; the last entry is the top activity.
     */
    private final List<Screen> stack = new ArrayList<>();
    private Application app;
    /**
     * The toast last printed, so print reports each toast once.
     */
    private Toast shownToast;
    /**
     * The request already handled, compared by identity so the same request is not raised again on
     * each settle.
     */
    private ShadowActivity.PermissionsRequest seenPermissions;
    /**
     * A request waiting for "dialog positive", "dialog negative" or "back"; null when none is
     * pending.
     */
    private ShadowActivity.PermissionsRequest askedPermissions;

    @Test
    public void run() throws Exception {
        StubServers.startAll();
        app = RuntimeEnvironment.getApplication();
        String link = System.getenv("PHONE_LINK"); // scripts/start URI: the app opened through a link, as a browser does
        // requestCode -1 and no caller: the first screen returns no result.
        start(link == null || link.isEmpty() ? launcher()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), -1, null);
        settle();
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Ends on "quit" or at the end of input; an exception from a command is printed and the
        // screen is shown anyway.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                // Split into at most three parts so the last keeps its spaces: "type name Ana
                // Maria" gives type, name and "Ana Maria".
                command(line.trim().split("\\s+", 3));
                settle();
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            print();
        }
    }

    private void command(String[] c) throws Exception {
        // Both are looked up before the command runs, so "back" and "dialog" act on what was shown
        // when the line was read.
        Activity top = top();
        Dialog dialog = dialog();
        switch (c[0]) {
            case "tap":
                // With three parts the rest is joined back into one text: "tap Request a taxi"
                // looks for a view whose id name or text is "Request a taxi".
                View target = view(c.length > 2 ? c[1] + " " + c[2] : c[1]);
                // Climbs to the nearest clickable ancestor, as a touch on a label reaches the row
                // that handles it; stops at the root.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                if (!target.isEnabled()) {
                    System.out.println("-- " + (c.length > 2 ? c[1] + " " + c[2] : c[1]) + " is disabled: nothing happens");
                } else {
                    target.performClick();
                }
                break;
            case "type": // key by key, as a keyboard enters them
                TextView field = (TextView) view(c[1]);
                field.setText("");
                // Appending one character at a time fires the field's text watchers once per key.
                for (char key : (c.length > 2 ? c[2] : "").toCharArray()) {
                    field.append(String.valueOf(key));
                }
                break;
            case "back":
                // A pending permission request is answered as denied before any dialog or activity
                // gets the back press.
                if (askedPermissions != null) {
                    answerPermissions(false);
                } else if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top.onBackPressed();
                }
                break;
            case "menu":
                // "menu home" presses the toolbar's navigation button when it has an icon; any
                // other name, or a toolbar without that icon, is looked up as a menu item id.
                Toolbar bar = c[1].equals("home") ? find(top.getWindow().getDecorView(), Toolbar.class, null) : null;
                if (bar != null && bar.getNavigationIcon() != null) { // the toolbar's button at the top left
                    ((View) ReflectionHelpers.getField(bar, "mNavButtonView")).performClick();
                } else {
                    shadowOf(top).clickMenuItem(app.getResources().getIdentifier(c[1], "id", app.getPackageName()));
                }
                break;
            case "dialog":
                if (askedPermissions != null) {
                    answerPermissions(c[1].equals("positive"));
                } else {
                    // positive, negative and neutral map to button1, button2 and button3; any
                    // other word must be a number and picks that row of the dialog's list.
                    int button = Arrays.asList("positive", "negative", "neutral").indexOf(c[1]);
                    View root = dialog.getWindow().getDecorView();
                    if (button >= 0) {
                        root.findViewById(new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}[button])
                                .performClick();
                    } else {
                        item(find(root, ListView.class, null), Integer.parseInt(c[1]));
                    }
                }
                break;
            case "item":
                item(view(c[1]), Integer.parseInt(c[2]));
                break;
            case "location":
                location(Double.parseDouble(c[1]), Double.parseDouble(c[2]));
                break;
            case "js":
                js(c[1], c.length > 2 ? c[2] : "");
                break;
            case "wait":
                // Real time and the looper's clock both advance in 50 ms steps with a settle after
                // each, so timers and stack changes happen during the wait; "wait 1.5" gives about
                // 30 steps.
                for (long end = System.currentTimeMillis() + (long) (Double.parseDouble(c[1]) * 1000);
                     System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    settle();
                }
                break;
            case "shot":
                shot(c[1]);
                break;
            case "restart":
                restart();
                break;
            default:
                System.out.println(HELP);
        }
    }

    // ---- the back stack

    private void start(Intent intent, int requestCode, Screen caller) {
        // An explicit component is used as given; otherwise the package manager resolves the
        // intent.
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app.getPackageManager());
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the system's permission dialog: see answerPermissions
        }
        if (component != null && component.getClassName().equals("io.card.payment.CardIOActivity")) {
            // card.io's scanner is the phone's camera, which this machine lacks: it ends as card.io
            // ends when no camera can be had, with no card and RESULT_SCAN_NOT_AVAILABLE (13274386;
            // the constant is not read, as the class fails verification here)
            System.out.println("-- started CardIOActivity: no camera, the scan is not available");
            shadowOf(caller.controller.get()).callOnActivityResult(requestCode, 13274386, null);
            return;
        }
        // Activities of other packages are only reported, never started.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("-- outside the app: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            // Loading by name reports, rather than fails on, a manifest activity absent from the
            // build.
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("-- started " + component.getShortClassName() + ", which is not in this build");
            return;
        }
        System.out.println("-- started " + type.getSimpleName());
        // CLEAR_TASK finishes the whole stack from the bottom; CLEAR_TOP finishes the first
        // activity of the same type and all above it. settle removes the finishing screens later.
        for (int i = 0; i < stack.size(); i++) {
            boolean sameType = stack.get(i).controller.get().getClass() == type;
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && sameType) {
                stack.subList(i, stack.size()).forEach(screen -> screen.controller.get().finish());
                break;
            }
        }
        // The activity below is paused before the new one is created and stopped only after it is
        // set up, the order Android uses.
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        pause(below);
        Screen screen = new Screen();
        screen.controller = Robolectric.buildActivity(type, intent);
        screen.caller = caller;
        screen.requestCode = requestCode;
        stack.add(screen);
        try {
            // setup runs create, start, post-create, resume and visible in one call.
            screen.controller.setup();
            screen.resumed = true;
        } catch (RuntimeException e) {
            stack.remove(screen);
            System.out.println("! " + type.getSimpleName() + " crashed: " + e);
            e.printStackTrace(System.out);
        }
        // A below activity that is already finishing is not stopped here; finish stops it later.
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** Closes the app as its process ends, then opens it again from its launcher. */
    private void restart() throws Exception {
        // Finishes from the bottom; each finish removes its screen, and since callers are gone
        // first, no results are delivered.
        while (!stack.isEmpty()) {
            finish(stack.get(0));
        }
        System.out.println("-- the app's process ended");
        // A request left open by the old process is dropped.
        askedPermissions = null;
        // Static fields are reset before Application.onCreate runs again, as in a new process.
        freshStatics();
        app.onCreate();
        start(launcher(), -1, null);
    }

    /** The app's static fields as a new process has them: as a class loader of its own initialises its classes. */
    private void freshStatics() throws Exception {
        ClassLoader loader = app.getClass().getClassLoader();
        String prefix = app.getPackageName() + ".";
        String path = prefix.replace('.', '/');
        // The root holding the app's classes comes from the R class location:
        // ".../classes/br/com/renrabex/taxifonecliente/R.class" gives ".../classes/".
        URL root = new URL(loader.getResource(path + "R.class").toString().replace(path + "R.class", ""));
        // A child-first loader: the app's classes are defined anew from that root so their static
        // initialisers run again; classes this loader already defined are reused, and everything
        // else comes from the parent.
        ClassLoader fresh = new URLClassLoader(new URL[]{root}, loader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    return type != null ? type : name.startsWith(prefix) ? findClass(name) : super.loadClass(name, resolve);
                }
            }
        };
        // Walking the tree requires the classes to sit in a directory, not a jar.
        Path classes = Paths.get(root.toURI());
        try (Stream<Path> files = Files.walk(classes.resolve(path))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // The relative path becomes the class name:
                // br/com/renrabex/taxifonecliente/view/X.class gives
                // br.com.renrabex.taxifonecliente.view.X.
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                // Fields are read from the classes the app uses, without initialising them; only
                // non-final statics are reset, so finals, constants included, keep their values.
                for (Field field : Class.forName(name, false, loader).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        // Initialising the class in the fresh loader runs its static initialiser,
                        // giving the value a new process would have.
                        Field initial = Class.forName(name, true, fresh).getDeclaredField(field.getName());
                        initial.setAccessible(true);
                        field.setAccessible(true);
                        Object value = initial.get(null);
                        // A value whose class came from the fresh loader cannot go into a field
                        // typed by the old loader, so it becomes null: a static ArrayList is
                        // copied, a static instance of an app class is reset to null.
                        field.set(null, value == null || value.getClass().getClassLoader() != fresh ? value : null);
                    }
                }
            }
        }
    }

    private void pause(Screen screen) {
        // Only a resumed screen is paused, so a repeated call issues no second pause.
        if (screen != null && screen.resumed) {
            screen.controller.pause();
            screen.resumed = false;
        }
    }

    private void finish(Screen screen) {
        // Removed from the stack first, then paused, the result handed to the caller, stopped
        // unless already stopped, and destroyed.
        stack.remove(screen);
        pause(screen);
        ShadowActivity finished = shadowOf(screen.controller.get());
        // A result goes back only when the screen was started for one and its caller is still on
        // the stack: requestCode 5 with the caller below gives onActivityResult(5, resultCode,
        // data).
        if (screen.requestCode >= 0 && stack.contains(screen.caller)) {
            shadowOf(screen.caller.controller.get())
                    .callOnActivityResult(screen.requestCode, finished.getResultCode(), finished.getResultIntent());
        }
        if (!screen.stopped) {
            screen.controller.stop();
        }
        screen.controller.destroy();
        System.out.println("-- finished " + screen.controller.get().getClass().getSimpleName());
    }

    /** Runs what the main looper holds and the stack changes that follow, until nothing changes. */
    private void settle() {
        // Loops until a full pass changes nothing, since each step can cause others: a resume can
        // start an activity, and a finish can uncover a screen to resume.
        for (boolean changed = true; changed; ) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            if (top() != null) {
                draw(top().getWindow().getDecorView()); // a frame: animations and scrolls go on
            }
            ShadowActivity.IntentForResult started;
            // Activities the app asked to start are taken from the instrumentation shadow by
            // reflection and started with the current top screen as caller.
            while ((started = ReflectionHelpers.callInstanceMethod(
                    shadowOf(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivityForResult")) != null) {
                start(started.intent, started.requestCode, stack.isEmpty() ? null : stack.get(stack.size() - 1));
                changed = true;
            }
            // Each service the app started is created and given one start command.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; changed = true) {
                startService(service);
            }
            // Iterates over a copy, since finish removes screens from the stack.
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.controller.get().isFinishing()) {
                    finish(screen);
                    changed = true;
                }
            }
            Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // A screen that became the top again is restarted if it was stopped, then resumed.
            if (top != null && !top.resumed) {
                if (top.stopped) {
                    top.controller.restart();
                    top.stopped = false;
                }
                top.controller.resume();
                top.resumed = true;
                changed = true;
            }
            // Only the top activity's latest request is seen, and it counts as new only when it is
            // not the object already handled.
            ShadowActivity.PermissionsRequest asked = top == null ? null : shadowOf(top.controller.get()).getLastRequestedPermission();
            if (asked != null && asked != seenPermissions) {
                seenPermissions = asked;
                askedPermissions = asked;
                // When every asked permission is already granted, the request is answered at once
                // and no dialog is shown.
                if (Arrays.stream(asked.requestedPermissions)
                        .allMatch(p -> app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)) {
                    answerPermissions(true);
                }
                changed = true;
            }
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("-- service " + type.getSimpleName());
            // Start flags 0 and start id 1; the service is not stopped or destroyed here.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (Exception e) {
            // Any failure, from a missing class to a crash inside the service, is only printed.
            System.out.println("-- service not started: " + intent + ": " + e);
        }
    }

    /** The system's permission dialog: grants or denies what the top activity asked for. */
    private void answerPermissions(boolean allow) {
        String[] permissions = askedPermissions.requestedPermissions;
        if (allow) {
            // Only granting changes the app's permission state; a denial just reports
            // PERMISSION_DENIED.
            shadowOf(app).grantPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Cleared before the callback, so a new request made inside onRequestPermissionsResult is
        // picked up by the next settle; the request code comes from seenPermissions, which holds
        // the same request.
        askedPermissions = null;
        top().onRequestPermissionsResult(seenPermissions.requestCode, permissions, results);
    }

    // ---- what the phone does

    private void item(View view, int position) {
        // Spinners and tabs are selected and other adapter views get an item click; anything else
        // must be a RecyclerView.
        if (view instanceof AbsSpinner) {
            ((AbsSpinner) view).setSelection(position);
        } else if (view instanceof TabLayout) {
            ((TabLayout) view).getTabAt(position).select();
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // The child index is relative to the first visible row, so position 12 with row 10
            // first is child 2; a row not on screen gives a null view.
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getItemIdAtPosition(position));
        } else {
            RecyclerView list = (RecyclerView) view;
            // Scrolling, then measuring and laying out at the current size, binds the row's view
            // holder so it can be clicked.
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
    }

    private void location(double latitude, double longitude) {
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        // The network provider is switched on, and the fix goes through both GPS and network with
        // 10 m accuracy and current times, so listeners on either provider get it.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locations.simulateLocation(location);
        }
    }

    /** Calls a method of the WebView's JavaScript bridge on a thread of its own, as the page would. */
    private void js(String name, String args) throws Exception {
        WebView web = find(top().getWindow().getDecorView(), WebView.class, null);
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(web), "javascriptInterfaces");
        for (Object bridge : bridges.values()) {
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                    Class<?>[] types = method.getParameterTypes();
                    // Arguments are split into as many parts as the method has parameters, the
                    // last keeping its spaces, and missing ones become empty text: a (double,
                    // String) method given "-23.5 Main St 10" gets -23.5 and "Main St 10".
                    String[] given = types.length == 0 ? new String[0] : args.split("\\s+", types.length);
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = value(types[i], i < given.length ? given[i] : "");
                    }
                    method.setAccessible(true);
                    Object[] returned = new Object[1];
                    Exception[] thrown = new Exception[1];
                    Thread bridgeThread = new Thread(() -> {
                        try {
                            returned[0] = method.invoke(bridge, values);
                        } catch (Exception e) {
                            thrown[0] = e;
                        }
                    }, "JavaBridge");
                    bridgeThread.start();
                    // join makes the call synchronous for the command; an exception thrown inside,
                    // as wrapped by the reflective invoke, is rethrown here and printed by run.
                    bridgeThread.join();
                    if (thrown[0] != null) {
                        throw thrown[0];
                    }
                    if (returned[0] != null) {
                        System.out.println("-- returned " + returned[0]);
                    }
                    // The first matching method across the bridges is called; others of that name
                    // are not.
                    return;
                }
            }
        }
        System.out.println("! no JavaScript bridge method " + name);
    }

    /**
     * Other parameter types get the text as it is; empty text for a number throws
     * NumberFormatException, and for a boolean gives false.
     */
    private static Object value(Class<?> type, String text) {
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = draw(root);
        Canvas canvas = new Canvas(bitmap);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // A shown dialog is drawn over a dimmed screen and centred in the window; the colour
            // is black at about 60% opacity.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- saved " + file);
    }

    private static Bitmap draw(View root) {
        // At least 1x1, since createBitmap rejects a zero size, as before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    // ---- what the phone shows

    private void print() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("== ").append(top == null ? "(no activity: the app is closed)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) {
            describe(top.findViewById(android.R.id.content), "  ", out);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), "  ", out);
        }
        if (askedPermissions != null) {
            out.append("-- dialog: allow ").append(String.join(", ", askedPermissions.requestedPermissions))
                    .append("? (dialog positive|negative)\n");
        }
        Toast toast = ShadowToast.getLatestToast();
        // The same latest toast is not printed again on later prints.
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
        System.out.flush();
    }

    /** One line a shown view that has an id name or a text: "#id Type "text" [hint] (state)". */
    private void describe(View view, String indent, StringBuilder out) {
        // Hidden views, and views beside the window, are skipped with their whole subtree.
        if (view == null || !view.isShown() || beside(view)) {
            return;
        }
        String name = name(view);
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The text is shown when present or when there is no hint, so an empty field with a
            // hint shows only the hint.
            if (text.getText().length() > 0 || text.getHint() == null) {
                line.append(" \"").append(text.getText()).append('"');
            }
            if (text.getHint() != null) {
                line.append(" [").append(text.getHint()).append(']');
            }
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " (checked)" : " (unchecked)");
        }
        if (view instanceof AbsSpinner) {
            line.append(" (selected: ").append(((AbsSpinner) view).getSelectedItem()).append(')');
        } else if (view instanceof AdapterView) {
            line.append(" (").append(((AdapterView<?>) view).getCount()).append(" items)");
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            line.append(" (").append(((RecyclerView) view).getAdapter().getItemCount()).append(" items)");
        } else if (view instanceof WebView) {
            line.append(' ').append(((WebView) view).getUrl());
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        // A group with nothing to report that is not clickable is not printed, but its children
        // are, at the same indent; a Space is never printed.
        boolean container = view instanceof ViewGroup && line.length() == 0 && !view.isClickable();
        boolean shown = (name != null || line.length() > 0) && !container && !(view instanceof Space);
        if (shown) {
            out.append(indent).append(name == null ? "" : "#" + name + " ").append(view.getClass().getSimpleName())
                    .append(line).append('\n');
        }
        // A spinner's children are its selected row, already reported as the selection, so they
        // are not walked.
        if (view instanceof ViewGroup && !(view instanceof AbsSpinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), shown ? indent + "  " : indent, out);
            }
        }
    }

    private String name(View view) {
        // Resource ids carry a package number in the top byte, such as 0x7f for the app, so ids
        // whose top byte is 0, like generated ones, get no name.
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    // ---- lookups

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** The latest dialog still shown over the top activity. */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest; each dialog's context is unwrapped down to its activity, and only
        // a showing dialog owned by the top activity counts, so dialogs of activities below are
        // ignored.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialogs.get(i).isShowing() && owner == top()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The shown view of that id name (or text), in the open dialog first, then in the top activity. */
    private View view(String name) {
        Dialog dialog = dialog();
        View view = dialog == null ? null : find(dialog.getWindow().getDecorView(), View.class, name);
        // Falls back to the top activity when the dialog has no such view.
        view = view != null ? view : find(top().getWindow().getDecorView(), View.class, name);
        if (view == null) {
            throw new IllegalArgumentException("no view #" + name + " on the screen");
        }
        return view;
    }

    /** Only views inside the window are on the screen: not a pager's pages beside the shown one, nor a closed drawer. */
    private static boolean beside(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int width = view.getRootView().getWidth();
        // A view is beside when it starts at or right of the window's right edge or ends at or
        // left of its left edge: in a 720-wide window, a pager page at x 720 is beside. With width
        // 0, before layout, nothing is.
        return width > 0 && (at[0] >= width || view.getWidth() > 0 && at[0] + view.getWidth() <= 0);
    }

    private <T extends View> T find(View view, Class<T> type, String name) {
        if (!view.isShown() || beside(view)) {
            return null;
        }
        // Matches the exact id name or, for a TextView, the shown text ignoring case; with no
        // name, the first view of the type matches. The search is depth-first, the first match in
        // child order wins, and hidden subtrees are skipped.
        if (type.isInstance(view) && (name == null || name.equals(name(view))
                || view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
