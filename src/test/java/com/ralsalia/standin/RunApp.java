/*
 * Runs the app under Robolectric as a user session: run grants the manifest's permissions,
 * launches an activity, then performs each step from the steps property, calling follow and report
 * after the launch and after each step. The stack list models the task: start pushes a Screen
 * linked to its caller, and follow turns activities and services the app started into new Screens
 * and ServiceControllers. It also closes finishing screens and routes their results back, and
 * answers permission requests. roots collects the windows that find, menu and report work on. All
 * lifecycle and looper work runs on the test thread.
 */
package com.ralsalia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralsalia.standin.media.MediaStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The start runner (README, "Start the program"): runs the app under Robolectric as a person would.
 * Its class name is outside surefire's default includes, so a plain `mvn test` skips it.
 * <pre>
 *   mvn -q test -Dtest=RunApp [-Dmedia=DIR] [-Dserver=DIR] [-Dgrant=false]
 *       [-Dsteps="click:ID_OR_TEXT;longclick:ID_OR_TEXT;drag:ID_OR_TEXT:DX,DY[:X,Y];back;menu:ID_OR_TITLE;type:ID=TEXT;wait:MS"]
 *       [-Dcomponent=CLASS -Daction=A -Ddata=URI -Dmime=TYPE -Des.KEY=S -Dei.KEY=N -Del.KEY=N -Dez.KEY=B]
 * </pre>
 * After the launch and after each step it prints the visible windows' view trees and saves
 * target/run/NN-STEP.png. When the launched activity finishes, it prints what that activity
 * hands back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    /** One started activity: who started it, with which intent and request code. */
    private static final class Screen {
        /**
         * controller drives this activity's lifecycle; activity is its instance, taken before
         * setup runs.
         */
        ActivityController<? extends Activity> controller;
        Activity activity;
        /**
         * The screen that started this one, which receives its result when it finishes; null for
         * the first screen.
         */
        Screen caller;
        Intent request;
        /**
         * -1 when not started for a result; finish delivers a result only when this is 0 or more.
         */
        int requestCode;
        /**
         * The request already answered, so follow answers each permission request once.
         */
        ShadowActivity.PermissionsRequest answered;
    }

    /**
     * Started activities in order of start; the last is the front screen.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Controllers by service class name, so a service is created once and later starts reuse it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Gives each onStartCommand a new start id: 1, 2, and so on.
     */
    private int serviceStarts;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screenshot counter, used as the two-digit file prefix starting at 00 for the launch.
     */
    private int shots;
    /** The screen whose result goes back to whoever launched the app (the runner). */
    private Screen launched;

    @Test
    public void run() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath()); // Pictures, DCIM, ... in it
        // The media folder, when set, is copied into external storage before MediaStandIn.install
        // and the launch, so the app sees the files from its first query.
        String media = System.getProperty("media");
        if (media != null) {
            System.out.println("RunApp: " + copy(new File(media).toPath(), storage.toPath()) + " files of " + media
                    + " copied to " + storage);
        }
        MediaStandIn.install(storage);
        // Only the exact string false turns granting off; an absent or any other value grants.
        boolean grant = !"false".equals(System.getProperty("grant"));
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // requestedPermissions is null when the manifest requests none.
        if (grant && permissions != null) {
            shadowOf(app).grantPermissions(permissions);
        }

        // A request code of -1 means the launch is not for a result.
        start(launchIntent(), null, -1);
        // launched marks whose result is printed as the runner's; start moves it on
        // FORWARD_RESULT.
        launched = top();
        follow();
        report("launch");
        String steps = System.getProperty("steps", "");
        // An empty steps property splits to one empty string, which the blank check skips.
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) {
                continue;
            }
            // With no activity left no step could find a view, so the loop stops.
            if (stack.isEmpty()) {
                System.out.println("RunApp: no activity left; remaining steps skipped");
                return;
            }
            step(step.trim());
            follow();
            report(step.trim());
        }
    }

    /** The servers answer before the application starts, as they do for a device. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The server is started by reflection, so this class compiles and runs without a
        // LocalServer import; when the class cannot be loaded, the property is only reported.
        String server = System.getProperty("server");
        if (server != null) {
            try {
                Object base = Class.forName("localserver.LocalServer").getMethod("start", File.class)
                        .invoke(null, new File(server));
                System.out.println("RunApp: local server at " + base + " over " + server);
            } catch (ClassNotFoundException e) {
                System.out.println("RunApp: the local server (localserver.LocalServer) is not in the build; -Dserver ignored");
            }
        }
    }

    private Intent launchIntent() {
        String component = System.getProperty("component");
        // With neither component nor action set, the first launcher activity of this package is
        // used; otherwise the intent is built from the properties.
        if (component == null && System.getProperty("action") == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("the manifest declares no launcher activity");
            }
            return main.setClassName(app.getPackageName(), found.get(0).activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        if (component != null) {
            // Accepts PKG/CLASS forms by keeping the text after the slash; a leading dot gets the
            // package name prefixed, so .ui.Main becomes PACKAGE.ui.Main.
            String cls = component.contains("/") ? component.substring(component.indexOf('/') + 1) : component;
            intent.setClassName(app.getPackageName(), cls.startsWith(".") ? app.getPackageName() + cls : cls);
        }
        String data = System.getProperty("data");
        String mime = System.getProperty("mime");
        if (data != null || mime != null) {
            // Data and type are set together because setDataAndType keeps both, where setData or
            // setType alone would clear the other.
            intent.setDataAndType(data == null ? null : Uri.parse(data), mime);
        }
        // Prefixed properties become extras: -Des.title=Hi puts the String Hi under title, and ei,
        // el and ez parse an int, long or boolean; a malformed number throws
        // NumberFormatException.
        for (String key : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(key);
            if (key.startsWith("es.")) {
                intent.putExtra(key.substring(3), value);
            } else if (key.startsWith("ei.")) {
                intent.putExtra(key.substring(3), Integer.parseInt(value));
            } else if (key.startsWith("el.")) {
                intent.putExtra(key.substring(3), Long.parseLong(value));
            } else if (key.startsWith("ez.")) {
                intent.putExtra(key.substring(3), Boolean.parseBoolean(value));
            }
        }
        return intent;
    }

    /** Starts the activity the intent names or resolves to in the manifest, as caller's request. */
    @SuppressWarnings("unchecked")
    private void start(Intent intent, Screen caller, int requestCode) {
        // For a chooser, the wrapped EXTRA_INTENT is resolved and built, while the outer intent
        // stays the screen's request.
        Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        String name = null;
        ComponentName component = target.getComponent();
        // An explicit component of another package leaves name null and is only reported; an
        // implicit intent is kept only if it resolves into this package.
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            name = component.getClassName();
        } else if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(target, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            System.out.println("RunApp: nothing in this app handles " + intent + "; not followed");
            return;
        }
        Class<? extends Activity> cls;
        try {
            // A class that cannot be loaded is reported and skipped rather than failing the run.
            cls = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("RunApp: " + name + " is not in the build yet (pom.xml's exclude list); not started");
            return;
        }
        Screen screen = new Screen();
        // With FLAG_ACTIVITY_FORWARD_RESULT from the launched screen, the new screen takes over
        // returning the runner's result.
        if (caller != null && caller == launched && (intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            launched = screen;
        }
        if (caller != null) {
            // A caller that already called finish is closed first, and the new screen's caller
            // becomes that caller's own caller so its result skips the finished one; otherwise the
            // caller is paused and stopped as on a device.
            if (caller.activity.isFinishing()) {
                close(caller);
                caller = caller.caller;
            } else {
                caller.controller.pause().stop();
            }
        }
        System.out.println("RunApp: starting " + name + (requestCode >= 0 ? " for result " + requestCode : ""));
        screen.caller = caller;
        screen.request = intent;
        screen.requestCode = requestCode;
        // Built with the target intent, which for a chooser is the inner one, and pushed before
        // setup runs it through to resumed.
        screen.controller = Robolectric.buildActivity(cls, target);
        stack.add(screen);
        screen.activity = screen.controller.get();
        screen.controller.setup();
    }

    /** Starts what the app started, finishes what it finished, answers permission requests. */
    private void follow() {
        // At most 50 rounds; each round settles the looper and handles one event before starting
        // over, and the first round with nothing to do returns.
        for (int round = 0; round < 50; round++) {
            settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
                int requestCode = -1;
                // The for-result entry is taken only when it is the same intent object, so a plain
                // start is not paired with another for-result entry.
                if (forResult != null && forResult.intent == next) {
                    requestCode = shadowOf(app).getNextStartedActivityForResult().requestCode;
                }
                start(next, top(), requestCode);
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Screen top = top();
            if (top == null) {
                return;
            }
            // Finished or destroyed screens are popped, and their result handed back, before
            // permissions are looked at.
            if (top.activity.isFinishing() || top.activity.isDestroyed()) {
                finish(top);
                continue;
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(top.activity).getLastRequestedPermission();
            // The answered request stays the last requested one, so comparing with answered keeps
            // it from being answered twice.
            if (asked != null && asked != top.answered) {
                top.answered = asked;
                int[] results = new int[asked.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    // Each permission is answered with its current grant state, so -Dgrant=false
                    // yields denials.
                    results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
                }
                top.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                continue;
            }
            // A new surface can start drawing or playback that starts more work, so another round
            // runs.
            if (giveSurfaces()) {
                continue;
            }
            return;
        }
    }

    /** Creates the service the intent names (once) and hands it the start, as the system would. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // An explicit component is used as is; otherwise the package manager resolves a service
        // for the intent.
        ResolveInfo info = intent.getComponent() != null ? null : app.getPackageManager().resolveService(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.serviceInfo.name : null;
        if (name == null) {
            System.out.println("RunApp: nothing in this app handles " + intent + "; not started");
            return;
        }
        try {
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
                System.out.println("RunApp: starting service " + name);
            }
            // Each start gets flags 0 and the next start id, on the one controller kept for that
            // class.
            service.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            System.out.println("RunApp: " + name + " is not in the build yet; not started");
        }
    }

    private void close(Screen screen) {
        // The screen leaves the stack first; the launched screen's result is printed because the
        // runner is its caller, then the activity is destroyed unless that already happened.
        stack.remove(screen);
        if (screen == launched) {
            ShadowActivity shadow = shadowOf(screen.activity);
            System.out.println("RunApp: " + screen.activity.getClass().getName() + " returns to its caller (the runner): "
                    + result(shadow.getResultCode(), shadow.getResultIntent()));
        }
        if (!screen.activity.isDestroyed()) {
            screen.controller.pause().stop().destroy();
        }
    }

    /** Closes the screen and hands its result to its caller, which comes back to the front. */
    private void finish(Screen screen) {
        ShadowActivity shadow = shadowOf(screen.activity);
        close(screen);
        System.out.println("RunApp: " + screen.activity.getClass().getName() + " finished");
        Screen caller = screen.caller;
        // The caller comes back only when it is now the top screen; otherwise no result is
        // delivered to it.
        if (caller != null && stack.contains(caller) && caller == top()) {
            // restart, then receiveResult, then resume keeps the device order, with
            // onActivityResult before onResume.
            caller.controller.restart();
            if (screen.requestCode >= 0) {
                shadowOf(caller.activity).receiveResult(screen.request, shadow.getResultCode(), shadow.getResultIntent());
            }
            caller.controller.resume().topActivityResumed(true);
        }
    }

    /** A result as the caller receives it: code, data URI and type, clip data, extras. */
    private static String result(int code, Intent data) {
        // Named codes for OK (-1) and CANCELED (0), any other code as its number, so
        // RESULT_FIRST_USER prints 1.
        StringBuilder s = new StringBuilder(code == Activity.RESULT_OK ? "RESULT_OK"
                : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(code));
        if (data == null) {
            return s.append(", no data").toString();
        }
        s.append(", data ").append(data.getData());
        if (data.getType() != null) {
            s.append(" (").append(data.getType()).append(')');
        }
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            // Each clip item shows its URI, or its text when it has no URI.
            s.append(", clip ").append(item.getUri() != null ? item.getUri() : item.getText());
        }
        Bundle extras = data.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                s.append(", ").append(key).append('=').append(extras.get(key));
            }
        }
        return s.toString();
    }

    /** Gives each shown TextureView without one a SurfaceTexture and tells its listener, as a phone's compositor does. */
    private boolean giveSurfaces() {
        boolean given = false;
        for (View root : roots()) {
            for (View v : views(root)) {
                // Only shown views with a size and no texture yet qualify, so a second call finds
                // nothing and returns false, which lets follow stop.
                if (v instanceof TextureView && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0
                        && !((TextureView) v).isAvailable()) {
                    TextureView view = (TextureView) v;
                    SurfaceTexture texture = new SurfaceTexture(0);
                    view.setSurfaceTexture(texture);
                    if (view.getSurfaceTextureListener() != null) {
                        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    }
                    given = true;
                }
            }
        }
        return given;
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Runs what is due on the main looper while background work gets real time. */
    private static void settle() {
        // Five idle-and-sleep passes give background threads wall-clock time between main-looper
        // runs, then 300 ms of looper time lets delayed messages fire.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so callers carry on with the flag
            // set.
            Thread.currentThread().interrupt();
        }
    }

    private void step(String step) {
        // Splits at the first colon only, so in a type step the text after = may itself contain
        // colons.
        int colon = step.indexOf(':');
        String kind = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (kind) {
            case "click":
            case "longclick": {
                View view = find(arg);
                View item = view;
                // Walks up to the first clickable (or long-clickable) ancestor, stopping at a
                // direct AdapterView child, so list rows get item clicks rather than performClick;
                // with no such ancestor, the found view itself is clicked.
                while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)
                        && !(kind.equals("click") ? item.isClickable() : item.isLongClickable())) {
                    item = (View) item.getParent();
                }
                if (item.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) item.getParent();
                    int position = list.getPositionForView(item);
                    if (kind.equals("click")) {
                        list.performItemClick(item, position, list.getItemIdAtPosition(position));
                    } else if (list.getOnItemLongClickListener() != null) {
                        list.getOnItemLongClickListener().onItemLongClick(list, item, position,
                                list.getItemIdAtPosition(position));
                    }
                } else if (kind.equals("click")) {
                    (item.isClickable() ? item : view).performClick();
                } else {
                    (item.isLongClickable() ? item : view).performLongClick();
                }
                break;
            }
            case "drag": {
                // Group 1 is the target, groups 2 and 3 the offset in dp, and the optional groups
                // 4 and 5 the start point in dp inside the view; drag:list:0,-300 drags from the
                // view's centre 300 dp up.
                Matcher m = Pattern.compile("(.*?):(-?[\\d.]+),(-?[\\d.]+)(?::([\\d.]+),([\\d.]+))?").matcher(arg);
                if (!m.matches()) {
                    throw new IllegalArgumentException("drag:ID_OR_TEXT:DX,DY[:X,Y] expected, not " + step);
                }
                View view = find(m.group(1));
                // dp become px by the density; the xhdpi qualifier gives 2, so 0,-300 moves 600
                // px.
                float dp = view.getResources().getDisplayMetrics().density;
                float x = m.group(4) == null ? view.getWidth() / 2f : Float.parseFloat(m.group(4)) * dp;
                float y = m.group(5) == null ? view.getHeight() / 2f : Float.parseFloat(m.group(5)) * dp;
                drag(view, x, y, Float.parseFloat(m.group(2)) * dp, Float.parseFloat(m.group(3)) * dp);
                break;
            }
            case "back": {
                // The Back key, down and up, into the front window, as a device delivers it.
                List<View> roots = roots();
                // The last root is the front window, because roots lists back to front.
                View front = roots.get(roots.size() - 1);
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "type": {
                // Splits at the first =, so the typed text may itself contain = signs.
                int eq = arg.indexOf('=');
                ((TextView) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            }
            case "wait":
                // Advances in 50 ms slices, sleeping and moving looper time together; wait:120
                // runs 50, 50, then 20.
                for (long left = Long.parseLong(arg); left > 0; left -= 50) {
                    sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** A finger down at x,y px in the view, moved by dx,dy px over 200 ms, and up, through its window. */
    private static void drag(View view, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Adds the view's offset in its window, because the events go to the root view in window
        // coordinates.
        x += at[0];
        y += at[1];
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(window, down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves, each after 20 ms of looper time and each a tenth further along.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            touch(window, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(window, down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View window, long down, int action, float x, float y) {
        // Every event shares the down time, so the window treats them as one gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Picks an item of a toolbar's menu or of the options menu, by id name or title. */
    private void menu(String key) {
        Activity activity = top().activity;
        // Returns 0 when key is no id name, and item() then matches by title only.
        int id = activity.getResources().getIdentifier(key, "id", app.getPackageName());
        for (View root : roots()) {
            for (View v : views(root)) {
                // Platform and support Toolbars are both searched, in every window in roots order.
                Menu menu = v instanceof android.widget.Toolbar ? ((android.widget.Toolbar) v).getMenu()
                        : v instanceof android.support.v7.widget.Toolbar
                        ? ((android.support.v7.widget.Toolbar) v).getMenu() : null;
                MenuItem item = menu == null ? null : item(menu, id, key);
                if (item != null) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return;
                }
            }
        }
        // With no toolbar match, the options menu is filled through the activity's own create and
        // prepare callbacks into a throwaway PopupMenu's menu, and the chosen item goes to
        // onMenuItemSelected.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = item(menu, id, key);
        if (item == null) {
            throw new IllegalArgumentException("no menu item " + key);
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private static MenuItem item(Menu menu, int id, String key) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // An id of 0 never matches by id; titles are compared ignoring case.
            if ((id != 0 && item.getItemId() == id)
                    || (item.getTitle() != null && key.equalsIgnoreCase(item.getTitle().toString()))) {
                return item;
            }
        }
        return null;
    }

    /**
     * The shown view with that id name, else with that text or description, front window first;
     * KEY@N is the N-th (from 0) such view.
     */
    private View find(String key) {
        int skip = 0;
        // A trailing @N is split off, so list@1 returns the second shown view matching list.
        if (key.matches(".*@\\d+")) {
            skip = Integer.parseInt(key.substring(key.lastIndexOf('@') + 1));
            key = key.substring(0, key.lastIndexOf('@'));
        }
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        // Falls back to the framework's own id names.
        if (id == 0) {
            id = app.getResources().getIdentifier(key, "id", "android");
        }
        List<View> roots = roots();
        // Reversed so the front window is searched first.
        Collections.reverse(roots);
        // Pass 0 matches ids in all windows before pass 1 tries text or description, so an id
        // match wins even in a window further back.
        for (int pass = 0; pass < 2; pass++) {
            for (View root : roots) {
                for (View v : views(root)) {
                    boolean match = pass == 0 ? id != 0 && v.getId() == id
                            : (v instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim()))
                            || key.equals(String.valueOf(v.getContentDescription()));
                    // skip counts down only for shown matches because of the && order.
                    if (match && v.isShown() && skip-- == 0) {
                        return v;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no shown view with id or text " + key);
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        // Breadth-first: the list grows while it is walked, so the root comes first and children
        // follow level by level.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    all.add(group.getChildAt(c));
                }
            }
        }
        return all;
    }

    /** The top activity's window and the windows (dialogs, popups) shown over it, back to front. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Screen top = top();
        List<View> decors = new ArrayList<>();
        for (Screen s : stack) {
            // The decor views of all stacked activities are kept out of the extra windows, so
            // covered activities are not listed or drawn.
            decors.add(s.activity.getWindow().getDecorView());
        }
        // WindowManagerGlobal's private mViews holds every added window's root view and is read by
        // reflection.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Assumes a top screen exists; every caller checks or ensures the stack is not empty.
        roots.add(top.activity.getWindow().getDecorView());
        for (View v : windows) {
            if (!decors.contains(v) && v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE) {
                roots.add(v);
            }
        }
        return roots;
    }

    private void report(String step) throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== " + step + ": the app has no activity left");
            return;
        }
        List<View> roots = roots();
        System.out.println("== " + step + ": " + top().activity.getClass().getName());
        // The first root is the top activity's window; its size sets the bitmap, at least 1x1 px.
        View screen = roots.get(0);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        for (View root : roots) {
            System.out.println("[window " + root.getClass().getSimpleName() + "]");
            dump(root, "  ");
            Rect at = new Rect(0, 0, root.getWidth(), root.getHeight());
            // Other windows are placed by their gravity and x/y offsets, with a dim drawn first
            // behind dim-behind windows such as dialogs.
            if (root != screen && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
                Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), lp.x, lp.y, at);
            }
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        // Runs of other characters become one underscore: the third shot of click:Save button is
        // 02-click_Save_button.png.
        File file = new File(String.format("target/run/%02d-%s.png", shots++,
                step.replaceAll("[^A-Za-z0-9_.=-]+", "_")));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException noName) {
                line.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        } else if (v.getContentDescription() != null) {
            line.append(" (").append(v.getContentDescription()).append(')');
        }
        if (!v.isEnabled()) {
            line.append(" [disabled]");
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /** Copies the media folder into this run's storage, keeping file dates (the app may delete). */
    private static int copy(Path from, Path to) throws Exception {
        int count = 0;
        // Files.walk visits a directory before its contents, so each folder exists before its
        // files are copied.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    // Existing files are overwritten, and only regular files are counted.
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    count++;
                }
            }
        }
        return count;
    }
}
