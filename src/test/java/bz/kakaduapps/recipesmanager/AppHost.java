/*
 * Stands in for the system when the app runs under Robolectric: it keeps its own back stack of
 * Entry records, builds each activity through an ActivityController, and in settle runs started
 * services, pushes started activities and removes finished ones until nothing changes. Tests call
 * launch or start, then act with one text command per user action; each act settles and returns
 * screen, a text dump of the top activity's visible views plus any showing dialog, popup, crouton
 * or new toast. Requests the app sends to another app wait on the caller's entry until pick
 * answers them. reset and pointAppAt act on static state shared by all hosts, not on one instance.
 */
package bz.kakaduapps.recipesmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bz.kakaduapps.recipesmanager.core.cache.DataBaseHelper;
import bz.kakaduapps.recipesmanager.core.server.HttpSenderV2;
import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.squareup.okhttp.HttpUrl;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part for the app under Robolectric: starts it from the manifest's launcher, runs
 * the activities and services it asks for, hands results back, takes a user's actions one line at
 * a time and tells what the screen shows after each.
 */
public class AppHost {

    /** Crouton's own id for the text of its alert view. */
    private static final int CROUTON_TEXT_ID = 257;

    /**
     * One activity on the host's stack: its controller, the intent and request code it was started
     * with, the entry that started it (null for a launch), whether the host stopped it, and a
     * request to another app it is waiting on.
     */
    private static class Entry {
        ActivityController<Activity> controller;
        Activity activity;
        Intent intent;
        /**
         * -1 for an activity started from outside; removeFinished hands a result back only for
         * codes of 0 or more.
         */
        int requestCode;
        Entry caller;
        /**
         * True only while the host has stopped this activity under a newer one; removeFinished
         * then restarts and resumes it, and skips pause and stop when destroying it.
         */
        boolean stopped;
        /**
         * Set by startActivities when an intent names no activity class of the app, and cleared by
         * pick once it answers.
         */
        ShadowActivity.IntentForResult outside;
    }

    /**
     * The last element is the top activity.
     */
    private final List<Entry> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Toasts already reported, so screen prints a toast only in the first screen after it appears.
     */
    private int toastsSeen;
    private boolean left;

    public AppHost() {
        // A device's shared storage is there, as the photo chooser expects.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A camera app, which the photo chooser offers beside the gallery.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // With this resolve info the package manager reports an app for image-capture intents.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // Calls the app makes to the media store authority reach the Media provider below.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // An activity's Resources would load framework drawable classes (a ProgressDialog's
        // spinner) outside Robolectric's sandbox; each activity gets the sandbox's loader, as the
        // application's Resources have.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity a, android.os.Bundle b) {
                // A missing field throws at once, so a changed Resources class stops the run at
                // the first activity instead of failing later inside a drawable load.
                try {
                    Field f = android.content.res.Resources.class.getDeclaredField("mClassLoader");
                    f.setAccessible(true);
                    f.set(a.getResources(), app.getClassLoader());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override public void onActivityCreated(Activity a, android.os.Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /**
     * Points the app's HTTP client and its image downloads (the server's photos) at a server on this
     * machine; the app's URLs keep their paths.
     */
    public static void pointAppAt(final int port) throws Exception {
        HttpSenderV2.getHttpClient().interceptors().clear();
        HttpSenderV2.getHttpClient().interceptors().add(chain -> {
            com.squareup.okhttp.Request request = chain.request();
            HttpUrl url = request.httpUrl().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(request.newBuilder().url(url).build());
        });
        Field config = ImageLoader.class.getDeclaredField("configuration");
        config.setAccessible(true);
        // The image loader must already be initialised: its configuration is read here and its
        // downloader field is read from it.
        Object configuration = config.get(ImageLoader.getInstance());
        Field downloader = ImageLoaderConfiguration.class.getDeclaredField("downloader");
        downloader.setAccessible(true);
        final ImageDownloader app = (ImageDownloader) downloader.get(configuration);
        // Only http and https uris are rewritten like the client's requests; every uri is then
        // passed to the downloader that was there before, so file and asset images load as before.
        downloader.set(configuration, (ImageDownloader) (uri, extra) -> {
            ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
            if (scheme == ImageDownloader.Scheme.HTTP || scheme == ImageDownloader.Scheme.HTTPS) {
                uri = HttpUrl.parse(uri).newBuilder().scheme("http").host("127.0.0.1").port(port).build().toString();
            }
            return app.getStream(uri, extra);
        });
    }

    /**
     * Forgets what the app keeps in statics, so the next run starts as a fresh process would.
     */
    public static void reset() throws Exception {
        Field db = DataBaseHelper.class.getDeclaredField("mDB");
        db.setAccessible(true);
        // The open database is closed before the statics are nulled, so the next use opens a new
        // connection instead of one left from the previous run.
        if (db.get(null) != null) {
            ((android.database.sqlite.SQLiteDatabase) db.get(null)).close();
        }
        for (String name : new String[]{"mDB", "mDBHelper", "db"}) {
            Field f = DataBaseHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The service's static progress dialog is dropped, so nothing from a previous run's
        // activities is used again.
        Field dialog = SyncIntentService.class.getDeclaredField("progressDialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
        Crouton.cancelAllCroutons();
        // The loader is destroyed only when initialised, since nothing needs tearing down
        // otherwise.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /**
     * Starts the activity that the manifest names as the launcher, as a tap on the app's icon does:
     * with the app on the screen, it stays as it is.
     */
    public String launch() throws Exception {
        // With any activity on the stack the app is already on the screen, so nothing starts and
        // the current screen is returned.
        if (top() != null) return screen();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts one activity of the app as Android would from outside (no caller). */
    public String start(Intent intent) throws Exception {
        // Request code -1 and no caller, so no result is handed back when this activity finishes.
        push(intent, -1, null);
        settle();
        return screen();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Runs a whole script, one action a line, and prints the screen after each. */
    public void run(List<String> lines, java.io.PrintStream out) throws Exception {
        out.println(screen());
        for (String line : lines) {
            // Blank lines and lines starting with # are skipped, so scripts can hold comments.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            out.println("> " + line.trim());
            out.println(act(line.trim()));
        }
    }

    /**
     * One user action: tap ID, hold ID, type ID TEXT, done ID, set ID N, row N [ID], holdrow N [ID],
     * choose TEXT, back, wait SECONDS, pick FILE, camera FILE, launch. Returns the screen afterwards.
     */
    public String act(String line) throws Exception {
        // At most three parts, so the text of a type command keeps its spaces: "type
        // login_edit_name two words" types "two words".
        String[] parts = line.split("\\s+", 3);
        String cmd = parts[0];
        // launch works with nothing running; every other command needs a top activity.
        if (cmd.equals("launch")) return launch();
        Activity top = top();
        if (top == null) throw new IllegalStateException("the app is not running");
        switch (cmd) {
            case "tap":
                tap(parts[1]);
                break;
            case "hold":
                find(parts[1]).performLongClick();
                break;
            case "type":
                ((TextView) find(parts[1])).setText(parts.length > 2 ? parts[2] : "");
                break;
            case "done":
                ((TextView) find(parts[1])).onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "set":
                set(find(parts[1]), Integer.parseInt(parts[2]));
                break;
            case "row":
            case "holdrow":
                // Rows are numbered from 1. The touch lands at the row's center, so a clickable
                // view inside the row covering the center takes the click, as a real tap would.
                View row = row(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : null);
                View under = under(row, row.getWidth() / 2f, row.getHeight() / 2f, cmd.equals("holdrow"));
                if (under != null && under != row) {
                    if (cmd.equals("row")) under.performClick();
                    else under.performLongClick();
                } else if (cmd.equals("row")) {
                    clickRow(row);
                } else {
                    longClickRow(row);
                }
                break;
            case "choose":
                // The rest of the line is the text, so names with spaces can be chosen.
                choose(line.substring(cmd.length()).trim());
                break;
            case "back":
                back(top);
                break;
            case "wait":
                // Advances the main looper's fake clock by the given seconds and runs what comes
                // due: "wait 1.5" runs 1500 ms of posted work. settle still runs afterwards.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(parts[1]) * 1000)));
                break;
            case "pick":
            case "camera":
                pick(parts[1], cmd.equals("camera"));
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
        // Every command settles before the screen is read, so services and activities it started
        // have already run.
        settle();
        return screen();
    }

    // region actions

    private void tap(String idName) {
        // The id is looked up in a showing dialog first, then in the activity; a toolbar menu item
        // with that id is the fallback.
        int id = id(idName);
        View v = findOrNull(id);
        if (v != null) {
            v.performClick();
            return;
        }
        // A toolbar menu item without a view of its own.
        for (Toolbar toolbar : views(decor(top()), Toolbar.class)) {
            if (toolbar.getMenu().findItem(id) != null) {
                toolbar.getMenu().performIdentifierAction(id, 0);
                return;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " on the screen");
    }

    private void set(View v, int value) throws Exception {
        if (v instanceof NumberPicker) {
            // The picker's internal setter is called with its notify flag on, so the app's value
            // listener runs as it does for a scroll by the user.
            Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            m.setAccessible(true);
            m.invoke(v, value, true);
        } else if (v instanceof ProgressBar) {
            // As a drag by the user does.
            Method m = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            m.setAccessible(true);
            // The arguments mark the change as coming from the user and not animated, so a seek
            // listener sees a user change.
            m.invoke(v, value, true, false);
        } else {
            throw new IllegalArgumentException("cannot set a value on " + v);
        }
    }

    private View row(int n, String idName) {
        ViewGroup list = null;
        // With an id the named list is used; otherwise the first list met depth-first in a showing
        // popup, else a showing dialog, else the activity.
        if (idName != null) {
            list = (ViewGroup) find(idName);
        } else {
            PopupWindow popup = popup();
            View root = popup != null ? popup.getContentView() : dialogDecor() != null ? dialogDecor() : decor(top());
            for (ViewGroup g : views(root, ViewGroup.class)) {
                if (g instanceof RecyclerView || g instanceof AdapterView) {
                    list = g;
                    break;
                }
            }
        }
        // Only attached children count, so n picks among the rows laid out on the screen, not an
        // adapter position.
        if (list == null || n < 1 || n > list.getChildCount()) {
            throw new IllegalArgumentException("no row " + n);
        }
        return list.getChildAt(n - 1);
    }

    /**
     * The view that a finger at (x, y) of v lands on: the deepest clickable (or long-clickable)
     * view there, drawn last first, as Android hands a touch on; null if none takes it.
     */
    private static View under(View v, float x, float y, boolean longPress) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are checked from last to first because later children draw on top.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                // The point moves into the child's space: with no scroll, x = 100 over a child
                // whose left is 40 becomes 60 inside that child.
                float cx = x + g.getScrollX() - c.getLeft(), cy = y + g.getScrollY() - c.getTop();
                if (c.isShown() && cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()) {
                    View t = under(c, cx, cy, longPress);
                    if (t != null) return t;
                }
            }
        }
        // When no child takes the touch, the view itself takes it only if it is clickable, or
        // long-clickable for a long press.
        return (longPress ? v.isLongClickable() : v.isClickable()) ? v : null;
    }

    /** Back goes first to an open popup menu or dialog, then to the activity. */
    private void back(Activity top) {
        // Back dismisses a showing popup first, then goes to a showing dialog, and only then to
        // the activity.
        PopupWindow popup = popup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (popup != null) {
            popup.dismiss();
        } else if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            top.onBackPressed();
        }
    }

    private void clickRow(View row) {
        ViewGroup parent = (ViewGroup) row.getParent();
        // An AdapterView row goes through performItemClick so the item listener gets position and
        // id; any other parent, such as a RecyclerView, gets the row's own click.
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
    }

    private void longClickRow(View row) throws Exception {
        ViewGroup parent = (ViewGroup) row.getParent();
        // An AbsListView's item long-click listener is called directly with position and id;
        // without one, the row's own long click runs.
        if (parent instanceof AbsListView) {
            AbsListView list = (AbsListView) parent;
            int position = list.getPositionForView(row);
            if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        row.performLongClick();
    }

    private void choose(String text) {
        PopupWindow popup = popup();
        // Checked in order: an item with exactly this text in a showing popup's list, then a
        // suggestion of a filled auto-complete field, then a shown dialog text ignoring case (such
        // as an OK button), then a toolbar menu title.
        if (popup != null) {
            for (ListView list : views(popup.getContentView(), ListView.class)) {
                Adapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (text.equals(String.valueOf(adapter.getItem(i)))) {
                        list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                        return;
                    }
                }
            }
        }
        View root = dialogDecor();
        for (AutoCompleteTextView v : views(root != null ? root : decor(top()), AutoCompleteTextView.class)) {
            // Only fields with typed text count, since the suggestions come from filtering that
            // text; choosing one sets it as the field's text.
            if (v.getAdapter() != null && v.length() > 0 && suggestions(v).contains(text)) {
                v.setText(text);
                return;
            }
        }
        if (root != null) {
            for (TextView v : views(root, TextView.class)) {
                if (v.isShown() && text.equalsIgnoreCase(v.getText().toString())) {
                    v.performClick();
                    return;
                }
            }
        }
        for (Toolbar toolbar : views(decor(top()), Toolbar.class)) {
            Menu menu = toolbar.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (text.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("nothing to choose named " + text);
    }

    /**
     * Answers a request that the app made to another app (a photo chooser) with a file; a camera
     * instead writes the file where the app's capture intent asks and answers with no uri.
     */
    private void pick(String path, boolean camera) throws Exception {
        // Searches from the top down, so only the newest entry waiting on another app is answered,
        // and its request is cleared.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (e.outside != null) {
                Intent data = new Intent().setData(Uri.fromFile(new java.io.File(path)));
                if (camera) {
                    // The first initial intent of the chooser is the capture intent; the last
                    // segment of its output uri indexes Media.files, so the given file is copied
                    // to the path the app registered, and the answer carries an intent with no
                    // uri.
                    Intent capture = (Intent) e.outside.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
                    Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    Files.copy(Paths.get(path), Paths.get(Media.files.get(Integer.parseInt(out.getLastPathSegment()))), StandardCopyOption.REPLACE_EXISTING);
                    data = new Intent();
                }
                shadowOf(e.activity).receiveResult(e.outside.intent, Activity.RESULT_OK, data);
                e.outside = null;
                return;
            }
        }
        throw new IllegalStateException("no outside app is waiting for a pick");
    }

    // endregion

    // region Android's part

    /**
     * The device's media store, as far as starting a camera needs: Android hands the camera a
     * content uri for the app's file (scan_file), and the camera writes to that file.
     */
    public static class Media extends ContentProvider {
        /**
         * Paths in the order call received them; the index of each is the last segment of the uri
         * it was given. Static, so the list is shared by all hosts in one run.
         */
        static final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            files.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations do nothing and answer null or 0.
         */
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Lets the app work: the main looper, started services and activities, until all is quiet.
     * While a loader works in the background (a server request) the clock stands still, so that no
     * request times out on the test's fake clock.
     */
    public void settle() throws Exception {
        // Ends after six quiet rounds in a row, or after 1500 rounds. A round where background
        // work is running only runs tasks already due and sleeps 10 ms of real time, so the fake
        // clock stays still; otherwise a round advances fake time by 20 ms and then moves services
        // and activities on.
        int quiet = 0;
        for (int round = 0; quiet < 6 && round < 1500; round++) {
            if (loadersBusy()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
                quiet = 0;
                continue;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Services run before activities, so an activity a service starts is pushed in the
            // same round; any change resets the quiet count.
            boolean work = runServices();
            work |= startActivities();
            work |= removeFinished();
            if (work) {
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(10);
            }
        }
    }

    /**
     * Whether the app's loaders (server requests, cache queries) or its image loads still work in
     * the background.
     */
    private static boolean loadersBusy() throws Exception {
        // Checks the support library's ModernAsyncTask pool and, once the image loader is
        // initialised, its engine's three executors; any ThreadPoolExecutor with an active thread
        // or a queued task counts as busy.
        Field f = Class.forName("android.support.v4.content.ModernAsyncTask").getDeclaredField("THREAD_POOL_EXECUTOR");
        f.setAccessible(true);
        List<Object> executors = new ArrayList<>(Collections.singletonList(f.get(null)));
        if (ImageLoader.getInstance().isInited()) {
            Field engine = ImageLoader.class.getDeclaredField("engine");
            engine.setAccessible(true);
            Object e = engine.get(ImageLoader.getInstance());
            for (String name : new String[]{"taskExecutor", "taskExecutorForCachedImages", "taskDistributor"}) {
                Field x = e.getClass().getDeclaredField(name);
                x.setAccessible(true);
                executors.add(x.get(e));
            }
        }
        for (Object executor : executors) {
            if (executor instanceof ThreadPoolExecutor && (((ThreadPoolExecutor) executor).getActiveCount() > 0
                    || !((ThreadPoolExecutor) executor).getQueue().isEmpty())) {
                return true;
            }
        }
        return false;
    }

    private boolean runServices() throws Exception {
        boolean work = false;
        Intent intent;
        // Each started service is built, created, handed its intent and destroyed right here on
        // the test thread; the loop repeats because handling one intent may start another service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<IntentService> cls = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
            work = true;
        }
        return work;
    }

    private boolean startActivities() throws Exception {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        // Activity starts are read only while no service is waiting, so pending services run first
        // in the next round.
        while ((next = shadowOf(app).getNextStartedService() == null && top() != null
                ? shadowOf(top()).getNextStartedActivityForResult() : null) != null) {
            started.add(next);
        }
        // All starts are read before any push, and each is pushed onto the stack top of that
        // moment, so a later one gets the one pushed before it as caller.
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult s : started) {
            Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            Class<?> cls = s.intent.getComponent() == null ? null : classOrNull(s.intent.getComponent().getClassName());
            // An intent with no component or with no activity class of the app is kept as a
            // request to another app; a newer such request replaces an older one on the same
            // caller.
            if (cls == null || !Activity.class.isAssignableFrom(cls)) {
                // Another app (a gallery or camera) would answer; see "pick".
                if (caller != null) caller.outside = s;
                continue;
            }
            push(s.intent, s.requestCode, caller);
        }
        return !started.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode, Entry caller) throws Exception {
        // The caller is paused before the new activity is set up and stopped after it, as in a
        // real switch. A finishing caller is left alone, since removeFinished destroys it.
        if (caller != null && !caller.activity.isFinishing()) {
            caller.controller.pause();
        }
        Entry e = new Entry();
        e.intent = intent;
        e.requestCode = requestCode;
        e.caller = caller;
        // setup brings the new activity through creation up to resumed and visible before it goes
        // on the stack.
        e.controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        e.activity = e.controller.get();
        stack.add(e);
        if (caller != null && !caller.activity.isFinishing()) {
            caller.controller.stop();
            caller.stopped = true;
        }
    }

    private boolean removeFinished() {
        boolean work = false;
        // Scans from the top down, so a caller that finishes while handling its result sits
        // further down and is removed later in the same loop.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity.isFinishing()) continue;
            stack.remove(i);
            work = true;
            // An entry that was stopped under another one is not paused or stopped again before
            // being destroyed.
            if (!e.stopped) e.controller.pause().stop();
            e.controller.destroy();
            Entry caller = e.caller;
            boolean callerOnTop = caller != null && stack.contains(caller) && top() == caller.activity;
            if (callerOnTop && caller.stopped) {
                // The result is delivered between restart and resume, as Android calls
                // onActivityResult before onResume: a login that finishes with RESULT_OK restarts
                // the splash, hands it the result, then resumes it.
                caller.controller.restart();
            }
            if (caller != null && stack.contains(caller) && e.requestCode >= 0) {
                // The finished entry's own intent is the request key, with the result code and
                // data that activity set.
                shadowOf(caller.activity).receiveResult(e.intent, shadowOf(e.activity).getResultCode(), shadowOf(e.activity).getResultIntent());
            }
            // A caller that finished itself while handling the result is not resumed.
            if (callerOnTop && caller.stopped && !caller.activity.isFinishing()) {
                caller.controller.resume();
                caller.stopped = false;
            }
        }
        if (stack.isEmpty() && !left) {
            left = true;
        }
        return work;
    }

    // endregion

    // region the screen

    /** What the screen shows: the activity, its visible texts by id, a dialog, popup, crouton or toast. */
    public String screen() {
        // screen is the only place toastsSeen changes, so each call consumes the toasts shown
        // since the previous one.
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top == null) {
            // Returned once every activity has been removed from the stack.
            return "(the app has left the screen)\n";
        }
        sb.append('[').append(top.getClass().getSimpleName()).append("]\n");
        describe(decor(top), sb, "  ");
        Entry entry = stack.get(stack.size() - 1);
        // Only the top entry's waiting request is reported, since pick answers the newest one.
        if (entry.outside != null) {
            sb.append("  waiting for another app: ").append(entry.outside.intent.getAction()).append(" (pick FILE or camera FILE)\n");
        }
        View dialog = dialogDecor();
        if (dialog != null) {
            sb.append("dialog:\n");
            describe(dialog, sb, "  ");
        }
        PopupWindow popup = popup();
        if (popup != null) {
            sb.append("popup:\n");
            for (ListView list : views(popup.getContentView(), ListView.class)) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    sb.append("  ").append(list.getAdapter().getItem(i)).append('\n');
                }
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only the latest toast's text is printed, even when several appeared since the last
        // screen.
        if (toasts.size() > toastsSeen) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        toastsSeen = toasts.size();
        return sb.toString();
    }

    private void describe(View v, StringBuilder sb, String indent) {
        // Hidden views and all their children are left out.
        if (v == null || !v.isShown()) return;
        String name = idName(v.getId());
        if (v instanceof Toolbar) {
            Toolbar t = (Toolbar) v;
            sb.append(indent).append(name).append(": \"").append(t.getTitle()).append("\" / \"")
                    .append(t.getSubtitle() == null ? "" : t.getSubtitle()).append('"');
            for (int i = 0; i < t.getMenu().size(); i++) {
                sb.append(i == 0 ? "  menu: " : ", ").append(t.getMenu().getItem(i).getTitle());
            }
            sb.append('\n');
        } else if (v.getId() == CROUTON_TEXT_ID && v instanceof TextView) {
            // A crouton is printed without indent and its children are skipped.
            sb.append("crouton: ").append(((TextView) v).getText()).append('\n');
            return;
        } else if (v instanceof NumberPicker) {
            NumberPicker p = (NumberPicker) v;
            // Displayed values are indexed from the minimum: with minimum 1 and value 3 the
            // element at index 2 is shown.
            String shown = p.getDisplayedValues() != null ? p.getDisplayedValues()[p.getValue() - p.getMinValue()]
                    : formatted(p);
            sb.append(indent).append(name).append(": picker ").append(shown).append('\n');
            return;
        } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
            sb.append(indent).append(name).append(": slider ").append(((ProgressBar) v).getProgress()).append('\n');
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            sb.append(indent).append(name).append(": [").append(e.getText()).append("]");
            if (e.getHint() != null) sb.append(" (").append(e.getHint()).append(')');
            sb.append(e.isEnabled() ? "" : " disabled").append('\n');
            // A dialog's window has no focus here, so its drop-down is not shown: its items are.
            if (v instanceof AutoCompleteTextView && e.length() > 0 && ((AutoCompleteTextView) v).getAdapter() != null) {
                sb.append(indent).append("  suggestions: ").append(suggestions((AutoCompleteTextView) v)).append('\n');
            }
            // An edit field's children are not described.
            return;
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                sb.append(indent).append(name).append(": ").append(text.toString().replace('\n', ' ')).append('\n');
            }
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getId() != View.NO_ID) {
            // Images are listed only when they have an id and a drawable.
            sb.append(indent).append(name).append(": (image)\n");
        }
        if (v instanceof ViewGroup && !(v instanceof Toolbar)) {
            ViewGroup g = (ViewGroup) v;
            // List rows are numbered from 1, as the row command counts them, with their contents
            // indented further.
            boolean list = g instanceof RecyclerView || g instanceof AdapterView;
            if (list) sb.append(indent).append(name).append(": list of ").append(g.getChildCount()).append('\n');
            for (int i = 0; i < g.getChildCount(); i++) {
                if (list) sb.append(indent).append("  [").append(i + 1).append("]\n");
                describe(g.getChildAt(i), sb, list ? indent + "    " : indent);
            }
        }
    }

    private static List<String> suggestions(AutoCompleteTextView v) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            items.add(String.valueOf(v.getAdapter().getItem(i)));
        }
        return items;
    }

    private static String formatted(NumberPicker p) {
        try {
            Field f = NumberPicker.class.getDeclaredField("mFormatter");
            f.setAccessible(true);
            // The picker's formatter is read by reflection; without one, or when the read fails,
            // the plain number is shown.
            NumberPicker.Formatter formatter = (NumberPicker.Formatter) f.get(p);
            if (formatter != null) return formatter.format(p.getValue());
        } catch (ReflectiveOperationException ignored) {
        }
        return String.valueOf(p.getValue());
    }

    // endregion

    // region lookups

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // An id name that the app's resources do not know throws at once, naming it.
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        return id;
    }

    private String idName(int id) {
        // "-" for views with no id, and "#" plus the number for ids without a resource name.
        if (id == View.NO_ID) return "-";
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return "#" + id;
        }
    }

    private View find(String idName) {
        View v = findOrNull(id(idName));
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on the screen");
        return v;
    }

    private View findOrNull(int id) {
        // A showing dialog is searched first, so an id in both the dialog and the activity finds
        // the dialog's view.
        View root = dialogDecor();
        View v = root == null ? null : root.findViewById(id);
        if (v == null) v = decor(top()).findViewById(id);
        return v;
    }

    private static View decor(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static View dialogDecor() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered, and only while it is showing.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    private PopupWindow popup() {
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    private static Class<?> classOrNull(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (root == null) return found;
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                found.addAll(views(g.getChildAt(i), type));
            }
        }
        return found;
    }

    // endregion
}
