/*
 * Drives the app inside Robolectric as an interactive session: run() finds the launcher activity,
 * starts it, then reads commands from standard input, dispatches each through command(), lets the
 * main looper work through settle() and prints the view tree. Activities live on a stack of
 * controllers whose top is the screen every command acts on, while settle() and handOn() turn the
 * intents the app recorded into started activities and services and pop the activities that
 * finish. Three shadows change framework behaviour: binds reach a per-service binder, managed
 * dialogs run through Activity's own code, and metadata retrieval parses ID3v2 text frames from
 * the track's bytes. Intents naming a class outside the app's package are printed and listed
 * rather than started.
 */
package com.mivorio.dev137436.app280188;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The start command's host: runs the app on Robolectric as Android would, starting the launcher,
 * the activities and services that the app's intents name, connecting bound services, playing
 * media through Robolectric's media player, then takes one command a line from standard input
 * and prints the screen after each. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppHost.BindingInstrumentation.class, AppHost.TagReader.class, AppHost.ManagedDialogs.class})
public class AppHost {
    /** Connects a bind to the binder of the service it names (the stock shadow has one for all). */
    @Implements(Instrumentation.class)
    public static class BindingInstrumentation extends ShadowInstrumentation {
        /**
         * Filled once by bindServices() before any activity starts, so a bind made while the
         * launcher is being created already finds its service's binder.
         */
        static final Map<ComponentName, IBinder> binders = new HashMap<>();

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            // An intent with no component, or naming a service that returned no binder, falls back
            // to the superclass's handling.
            IBinder binder = intent.getComponent() != null ? binders.get(intent.getComponent()) : null;
            return binder != null ? new ServiceConnectionDataWrapper(intent.getComponent(), binder)
                    : super.getServiceConnectionDataWrapper(intent);
        }
    }

    /**
     * An activity's managed dialogs as Android keeps them: showDialog prepares the dialog each time,
     * removeDialog closes it (Robolectric's stock shadow does neither).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to, injected by Robolectric, used as the target of the
         * direct calls below.
         */
        @RealObject private Activity activity;

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);

            @Direct
            void dismissDialog(int id);
        }

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Going through the reflector avoids recursion: calling activity.showDialog here would
            // be intercepted by this same shadow again.
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            // Same direct route as showDialog, so the framework removes the dialog from its
            // managed set.
            reflector(Framework.class, activity).removeDialog(id);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id) {
            // Same direct route, so the framework dismisses the managed dialog it keeps for this
            // id.
            reflector(Framework.class, activity).dismissDialog(id);
        }
    }

    /** Reads a track's ID3v2 text tags from its bytes (the stock shadow knows only what it is told). */
    @Implements(MediaMetadataRetriever.class)
    public static class TagReader extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers) {
            // java.net.URL handles file: as well as http(s): addresses; a string it cannot parse
            // or open ends in the catch below with no tags, since MalformedURLException is an
            // IOException.
            try (InputStream in = new URL(uri).openStream()) {
                // The tags are stored under the DataSource built from the same uri and headers
                // that super.setDataSource then records, which lets this retriever's lookups find
                // them.
                addTags(DataSource.toDataSource(uri, headers), in);
            } catch (IOException e) {
                // no tags
            }
            // Runs even when reading failed, so the retriever still has its source set without
            // tags.
            super.setDataSource(uri, headers);
        }

        @Override
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            try {
                // The stream is left open: closing a FileInputStream built on a descriptor closes
                // that descriptor too, and it belongs to the caller.
                FileInputStream in = new FileInputStream(fd);
                // Moves the descriptor's shared file position to offset, so the header is read
                // from the start of the given range rather than of the file.
                in.getChannel().position(offset);
                addTags(DataSource.toDataSource(fd, offset, length), in);
            } catch (IOException e) {
                // no tags
            }
            super.setDataSource(fd, offset, length);
        }

        /**
         * Expects the stream at the first byte of an ID3v2 tag: a 10-byte header starting with
         * "ID3" and ending in a four-byte size; a shorter stream or any other start adds nothing.
         */
        private static void addTags(DataSource source, InputStream in) throws IOException {
            byte[] head = in.readNBytes(10);
            if (head.length < 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') return;
            // The tag size is four syncsafe bytes of 7 bits each, high byte first: bytes 0, 0, 2,
            // 1 give 2<<7 | 1 = 257 bytes after the header. readNBytes returns fewer bytes if the
            // stream ends early, and the loop's bounds checks use tag.length, not the declared
            // size.
            byte[] tag = in.readNBytes((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | head[9] & 0x7f);
            // Parallel arrays: the frame id at index k maps to the retriever key at index k, so
            // TIT2 fills the title and TYER the year.
            String[] ids = {"TIT2", "TPE1", "TALB", "TYER"};
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            // Walks the frames, each a 10-byte header (4-byte id, 4-byte size, 2 flag bytes)
            // followed by size bytes of body; i + 11 <= tag.length keeps the header and the
            // encoding byte inside the array, and a zero byte where an id would start is taken as
            // padding and ends the walk.
            for (int i = 0; i + 11 <= tag.length && tag[i] != 0; ) {
                String id = new String(tag, i, 4, StandardCharsets.ISO_8859_1);
                // The frame size is read as a plain big-endian int: bytes 00 00 00 0C give 12.
                int size = ByteBuffer.wrap(tag, i + 4, 4).getInt();
                // The body's first byte names its text encoding; the text follows it, which is why
                // it is read as size - 1 bytes starting at i + 11.
                int encoding = tag[i + 10];
                for (int k = 0; k < ids.length; k++) {
                    // size > 1 skips frames with no text beyond the encoding byte, and i + 10 +
                    // size <= tag.length keeps the body within the bytes that were read.
                    if (ids[k].equals(id) && size > 1 && i + 10 + size <= tag.length) {
                        // Encoding 0 decodes as ISO-8859-1, 3 as UTF-8 and any other value as
                        // UTF-16, which honours a leading byte-order mark; NUL characters are
                        // removed and surrounding whitespace trimmed. A second frame with the same
                        // id calls addMetadata again for the same key.
                        addMetadata(source, keys[k], new String(tag, i + 11, size - 1, encoding == 0 ? StandardCharsets.ISO_8859_1
                                : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16).replace("\0", "").trim());
                    }
                }
                // Steps past header and body: a frame of size 12 at i = 0 moves i to 22.
                i += 10 + size;
            }
        }
    }

    // Activity controllers, newest on top; top() peeks here, and run() stops reading commands once
    // the stack is empty, so each command has an activity.
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    // Service controllers by class name; an entry is removed when its service is destroyed, so a
    // later start builds and creates a new instance.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Per service class, how many start commands were sent; the count is each start's id and is
    // compared with stopSelf(id).
    private final Map<String, Integer> startIds = new HashMap<>();
    // Services that returned a binder in bindServices(); stoppedItself() never destroys these.
    private final Set<String> bound = new HashSet<>();
    // The text of each intent started outside the app, in the order they came.
    private final List<String> outside = new ArrayList<>();
    private Application app;
    // How many of the app's toasts have already been printed, so each printScreen() reports only
    // the ones shown since.
    private int toastsSeen;
    private Dialog dialogSeen;
    // The context menu built by the last context command.
    private ContextMenuBuilder contextMenu;
    // Last loaded URL per WebView, so recordWebLoads() pushes a history entry only when a
    // WebView's URL changes.
    private final Map<WebView, String> webLoads = new HashMap<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every media source prepares after 200 ms and lasts 180000 ms, so a track reads as 3:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 200));
        // This machine's network stands for Wi-Fi (Robolectric's default is mobile data).
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Services are created and their binders registered before the launcher starts, so binds
        // made in its onCreate connect at once.
        bindServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // Giving the intent an explicit component makes startActivity() take the in-app branch
        // without resolving it again.
        launcher.setClassName(app, info.activityInfo.name);
        startActivity(launcher);
        // 200 ms of looper time lets the launcher's posted work and any intents it sends run
        // before the first print.
        settle(200);
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a command script can carry its
            // own notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                // An exception or failed assertion from a command is printed and the session goes
                // on with the next line.
                command(line);
            } catch (Exception | AssertionError e) {
                System.out.println("error: " + e);
            }
            settle(200);
            // Checked after settle() has popped finishing activities: once the last one finishes
            // there is no screen left to act on.
            if (stack.isEmpty()) {
                System.out.println("(the app has closed)");
                break;
            }
            // A shot prints only its saved-file line, not the screen.
            if (!line.startsWith("shot")) printScreen();
        }
    }

    private void command(String line) throws Exception {
        // The first word is the command and the trimmed rest its argument: "context 2 Delete"
        // gives command context with argument "2 Delete".
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        Activity activity = top();
        switch (parts[0]) {
            case "screen":
                break;
            case "tap":
                View view = find(activity.getWindow().getDecorView(), arg);
                if (view == null) throw new IllegalArgumentException("no view " + arg);
                // performClick returns false when no click listener handled the click; callOnClick
                // is then tried.
                if (!view.performClick()) view.callOnClick();
                break;
            case "row":
                // For a ListView, rowView performs the item click itself, and the view it returns
                // answers performClick without doing anything more.
                rowView(Integer.parseInt(arg)).performClick();
                break;
            case "context": {
                String[] ctx = arg.split(" ", 2);
                // context ROW [ITEM]: a fresh menu is filled by the row's own context-menu
                // creation; with no item name, or one that matches nothing, the titles are printed
                // instead of selecting.
                contextMenu = new ContextMenuBuilder(activity);
                rowView(Integer.parseInt(ctx[0])).createContextMenu(contextMenu);
                MenuItem item = menuItem(contextMenu, ctx.length > 1 ? ctx[1] : "");
                if (item == null) {
                    System.out.println("context menu: " + titles(contextMenu));
                } else {
                    activity.onContextItemSelected(item);
                }
                break;
            }
            case "menu": {
                // A fresh menu each time, created and then prepared in Android's order, so items
                // hidden in onPrepareOptionsMenu are skipped by menuItem().
                RoboMenu menu = new RoboMenu(activity);
                activity.onCreateOptionsMenu(menu);
                activity.onPrepareOptionsMenu(menu);
                MenuItem item = menuItem(menu, arg);
                if (item == null) throw new IllegalArgumentException("no menu item " + arg + ": " + titles(menu));
                activity.onOptionsItemSelected(item);
                break;
            }
            case "dialog":
                clickDialog(arg);
                break;
            case "page":
                page(activity, arg.split(" "));
                break;
            case "back":
                // Back first cancels a showing dialog, as the system does; only with none showing
                // is the key sent to the activity, down and then up.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                } else {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            case "swipe":
                swipe(activity, arg);
                break;
            case "wait":
                // wait MILLIS runs the app that long; with the settle after every command the
                // total is MILLIS plus 200 ms.
                settle(Long.parseLong(arg));
                break;
            case "shot":
                shot(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + parts[0]);
        }
    }

    private Activity top() {
        // peek() returns null on an empty stack, so this is only called while run() has an
        // activity on it.
        return stack.peek().get();
    }

    // --- Running the app: activities, services and the main looper ---

    /** Lets the app work for the time given, handing its intents on as Android would. */
    private void settle(long millis) throws Exception {
        // Works for at least millis of wall time: each round drains the looper and hands on new
        // intents, then sleeps 20 ms and advances the looper clock by 20 ms so delayed posts come
        // due.
        long end = System.currentTimeMillis() + millis;
        do {
            // At most 20 drain rounds per pass, so an app that starts something in every round
            // still returns to the time check.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!handOn()) break;
            }
            if (System.currentTimeMillis() < end) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        } while (System.currentTimeMillis() < end);
        // Recorded once the looper has run, so pages loaded during this settle reach the WebView's
        // history before a later back.
        if (!stack.isEmpty()) recordWebLoads(top().getWindow().getDecorView());
        // Pops each finishing activity from the top and brings the next back through restart and
        // resume, repeating while the new top is finishing too; idle lets each lifecycle's posted
        // work run.
        while (!stack.isEmpty() && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts what the app asked for since the last look; true when there was something. */
    private boolean handOn() {
        boolean any = false;
        Intent intent;
        // Each started activity is launched in the order the app asked for it.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            startActivity(intent);
        }
        // Stops are taken before starts within a round, so a service stopped and started again
        // gets a newly created instance.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            any = true;
            // Only a service this host created has a controller; a stop for any other class does
            // nothing.
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        // removeIf destroys every service that stopped itself and drops its entry; any becomes
        // true if one went.
        any |= services.entrySet().removeIf(this::stoppedItself);
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            startService(intent);
        }
        return any;
    }

    private void startActivity(Intent intent) {
        // An implicit intent is resolved through the package manager, and only a match in the
        // app's own package yields a class name.
        ResolveInfo info = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
        String className = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null && info.activityInfo.packageName.equals(app.getPackageName()) ? info.activityInfo.name : null;
        // Anything not named inside the app's package is not launched; its action, data, type and
        // shared text are printed and listed, and for a chooser the wrapped target intent is the
        // one shown.
        if (className == null || !className.startsWith(app.getPackageName())) {
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction())
                    ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            String text = "started outside the app: " + shown.getAction() + " " + (shown.getData() != null ? shown.getData() : "")
                    + (shown.getType() != null ? " type " + shown.getType() : "")
                    + (shown.hasExtra(Intent.EXTRA_TEXT) ? " text \"" + shown.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "");
            outside.add(text);
            System.out.println(text);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
            // CLEAR_TOP: when an activity of the same class is on the stack, everything above it
            // is destroyed and then that instance too, and a new one is built from the intent;
            // with stack A, B, C and an intent for A, C, B and A go. With no such activity the
            // stack is left alone.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (!stack.isEmpty() && stack.stream().anyMatch(c -> c.get().getClass() == cls)) {
                    ActivityController<? extends Activity> c = stack.peek();
                    if (c.get().getClass() == cls) break;
                    stack.pop().pause().stop().destroy();
                }
                if (!stack.isEmpty() && top().getClass() == cls) {
                    stack.pop().pause().stop().destroy();
                }
            }
            // The covered activity is paused and stopped but kept, so a later back resumes it
            // through restart().
            if (!stack.isEmpty()) stack.peek().pause().stop();
            // setup() runs create, start, post-create, resume and visible, so the new activity is
            // laid out before the next print.
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates each of the app's bindable services, so that a bind connects to it. */
    private void bindServices() throws Exception {
        // Lists the services the manifest declares; a package with none returns straight away.
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (pkg.services == null) return;
        for (ServiceInfo service : pkg.services) {
            ServiceController<? extends Service> controller = service(service.name);
            // onBind is called once with an explicit intent; a null binder means the service does
            // not bind, so it is destroyed and would be built afresh if started later.
            IBinder binder = controller.get().onBind(new Intent().setClassName(app, service.name));
            if (binder != null) {
                BindingInstrumentation.binders.put(new ComponentName(app, service.name), binder);
                bound.add(service.name);
            } else {
                services.remove(service.name).destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        // Builds and creates a service once per class name; later starts reuse that instance while
        // its entry remains.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void startService(Intent intent) {
        // Only explicit service intents are started; one without a component is dropped.
        if (intent.getComponent() == null) return;
        ServiceController<? extends Service> controller = service(intent.getComponent().getClassName());
        // merge counts starts per class: the first start gets id 1, the next 2, and so on.
        controller.withIntent(intent).startCommand(0, startIds.merge(intent.getComponent().getClassName(), 1, Integer::sum));
    }

    /**
     * Destroys an unbound service that stopped itself (stopSelf(), or stopSelf(id) of its last start)
     * as Android does, so that its pending intents are dropped and a later start gets a new one.
     */
    private boolean stoppedItself(Map.Entry<String, ServiceController<? extends Service>> entry) {
        ShadowService shadow = shadowOf(entry.getValue().get());
        int id = shadow.getStopSelfId();
        // A bound service never ends here. Id 0 is taken as a plain stopSelf() and always ends the
        // service; any other id ends it only when it equals the latest start id: after starts 1
        // and 2, stopSelf(1) keeps it and stopSelf(2) ends it.
        if (bound.contains(entry.getKey()) || !shadow.isStoppedBySelf()
                || id != 0 && id != startIds.getOrDefault(entry.getKey(), 0)) return false;
        entry.getValue().destroy();
        return true;
    }

    // --- Looking at the screen ---

    private void printScreen() {
        Activity activity = top();
        // Header line: the activity's simple class name in brackets, then its title.
        System.out.println("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle());
        View content = activity.findViewById(android.R.id.content);
        print(content, "  ");
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // toastsSeen carries over between prints, so each toast is reported once.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed, indented below the screen.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private void print(View view, String indent) {
        // Hidden views and pages a pager has scrolled away are left out together with all their
        // children.
        if (view.getVisibility() != View.VISIBLE || isOffSideways(view)) return;
        // Ids print as their resource entry name; NO_ID and non-positive ids print none.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? "@" + idName(view.getId()) + " " : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText().toString().replace('\n', ' ') + "\"" : "";
        // A WebView prints its URL and how often reload was called in place of text.
        if (view instanceof WebView) {
            int reloads = shadowOf((WebView) view).getReloadInvocations();
            text = " <" + ((WebView) view).getUrl() + ">" + (reloads > 0 ? " reloaded " + reloads + "x" : "");
        }
        boolean rows = isRowHolder(view);
        // Views with no id, no text and no rows are not printed themselves, but their children
        // still are, one level deeper.
        if (!id.isEmpty() || !text.isEmpty() || rows) {
            System.out.println(indent + id + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each child of a row holder is numbered by its index among the attached children,
                // the index the row and context commands take.
                if (rows) System.out.println(indent + "  row " + i + ":");
                print(group.getChildAt(i), indent + (rows ? "    " : "  "));
            }
        }
    }

    private static boolean isRowHolder(View view) {
        // RecyclerView is matched by simple name, so no class of it is referenced here.
        return view instanceof AbsListView || view.getClass().getSimpleName().equals("RecyclerView");
    }

    private String idName(int id) {
        try {
            // Falls back to the number when the id has no resource entry, as with ids assigned at
            // run time.
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return Integer.toString(id);
        }
    }

    /** A page that its pager has scrolled out of sight. */
    private static boolean isOffSideways(View view) {
        // A view not laid out yet (width 0) or without a ViewGroup parent counts as in sight.
        if (!(view.getParent() instanceof ViewGroup) || view.getWidth() == 0) return false;
        ViewGroup parent = (ViewGroup) view.getParent();
        // Position against the parent's scroll: with a parent 1080 wide scrolled to 1080, a page
        // at left 0 gives -1080 and ends at 0, so it is off; the page at 1080 gives 0 and shows.
        int left = view.getLeft() - parent.getScrollX();
        return left + view.getWidth() <= 0 || left >= parent.getWidth();
    }

    private View find(View view, String what) {
        if (view.getVisibility() != View.VISIBLE || isOffSideways(view)) return null;
        // @name matches a view's id entry name; any other text matches a TextView's text or the
        // content description, ignoring case. The first match in depth-first order wins, and
        // hidden branches are not searched.
        if (what.startsWith("@") ? view.getId() > 0 && what.substring(1).equals(idName(view.getId()))
                : view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(what)
                        || what.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    // --- The page in a WebView: Robolectric's WebView loads nothing, so the host plays the page ---

    /** page link URL | page download URL TYPE | page geo ORIGIN: what the shown page does. */
    private void page(Activity activity, String[] what) {
        WebView web = (WebView) findWebView(activity.getWindow().getDecorView());
        // page needs a WebView on the screen and at least an action and its argument.
        if (web == null || what.length < 2) throw new IllegalArgumentException("no web view, or page link|download|geo ARG");
        switch (what[0]) {
            case "link":
                // The app's WebViewClient decides first; only a link it does not take is loaded
                // into the WebView.
                WebViewClient client = shadowOf(web).getWebViewClient();
                boolean taken = client != null && client.shouldOverrideUrlLoading(web, what[1]);
                System.out.println("link " + what[1] + (taken ? ": taken by the app" : ": loads in the web view"));
                if (!taken) web.loadUrl(what[1]);
                break;
            case "download":
                // Calls the app's DownloadListener as WebView would: user agent "AppHost", empty
                // content disposition, the optional type and an unknown length of -1.
                shadowOf(web).getDownloadListener().onDownloadStart(what[1], "AppHost", "", what.length > 2 ? what[2] : null, -1);
                break;
            case "geo":
                // The callback prints what the app answered for the origin rather than storing a
                // permission.
                shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(what[1], (origin, allow, retain) ->
                        System.out.println("location for " + origin + ": " + (allow ? "allowed" : "denied")));
                break;
            default:
                throw new IllegalArgumentException("page link|download|geo ARG");
        }
    }

    /** Puts each new page the app loads into its WebView's history, as WebView would. */
    private void recordWebLoads(View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            // Map.put returns the previous URL, so a history entry is pushed only for a WebView's
            // first load or a changed URL.
            if (url != null && !url.equals(webLoads.put((WebView) view, url))) shadowOf((WebView) view).pushEntryToHistory(url);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) recordWebLoads(((ViewGroup) view).getChildAt(i));
        }
    }

    private View findWebView(View view) {
        if (view instanceof WebView) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private View rowView(int row) {
        // Rows come from the first visible row holder under the content view.
        View holder = findRows(top().findViewById(android.R.id.content));
        if (holder == null) throw new IllegalStateException("no list on the screen");
        if (holder instanceof ListView) {
            ListView list = (ListView) holder;
            View child = list.getChildAt(row);
            // A ListView row index counts from the first visible position: row 2 with first
            // visible position 5 clicks adapter position 7.
            int position = list.getFirstVisiblePosition() + row;
            list.performItemClick(child, position, list.getItemIdAtPosition(position));
            // The click has already been performed, so the returned view's performClick does
            // nothing and createContextMenu goes to the real row.
            return new View(top()) {
                @Override
                public boolean performClick() {
                    return true;
                }

                @Override
                public void createContextMenu(ContextMenu menu) {
                    child.createContextMenu(menu);
                }
            };
        }
        // Other holders, such as a RecyclerView, return the attached child itself.
        return ((ViewGroup) holder).getChildAt(row);
    }

    private View findRows(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The first visible row holder in depth-first order is taken; hidden branches are not
        // searched.
        if (isRowHolder(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRows(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static MenuItem menuItem(Menu menu, String what) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are skipped; an item matches by title ignoring case or by @entry name,
            // and submenus are searched depth-first.
            if (!item.isVisible()) continue;
            if (String.valueOf(item.getTitle()).equalsIgnoreCase(what)) return item;
            if (what.startsWith("@") && item.getItemId() > 0
                    && what.substring(1).equals(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(item.getItemId()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem sub = menuItem(item.getSubMenu(), what);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    private static String titles(Menu menu) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Visible top-level titles for the help and error texts.
            if (menu.getItem(i).isVisible()) out.append(i > 0 ? " | " : "").append(menu.getItem(i).getTitle());
        }
        return out.toString();
    }

    private void clickDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog");
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            // An AlertDialog is tried by its positive, negative then neutral button text, then by
            // its list items' string form, before the dialog's views are searched.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && button.getText().toString().equalsIgnoreCase(text)) {
                    button.performClick();
                    return;
                }
            }
            ListView list = alert.getListView();
            if (list != null) {
                for (int i = 0; i < list.getCount(); i++) {
                    if (String.valueOf(list.getItemAtPosition(i)).equalsIgnoreCase(text)) {
                        // Clicks the list item through the ListView, as a tap on that row would.
                        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                        return;
                    }
                }
            }
        }
        // Any other dialog, or text matching no button or item, is looked up like the tap command
        // within the dialog's window.
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new IllegalArgumentException("no " + text + " in the dialog");
        view.performClick();
    }

    /** Drags a finger across the screen's middle: left or right (pages), down (pull to refresh). */
    private static void swipe(Activity activity, String direction) {
        View root = activity.getWindow().getDecorView();
        // Starts at the middle, a third of the way down; a left swipe moves 40% of the width: on a
        // screen 1080 wide, from x 540 to 108.
        float x = root.getWidth() / 2f, y = root.getHeight() / 3f;
        // Any direction but left, right or down leaves the finger in place.
        float dx = direction.equals("left") ? -0.4f * root.getWidth() : direction.equals("right") ? 0.4f * root.getWidth() : 0;
        float dy = direction.equals("down") ? 0.4f * root.getHeight() : 0;
        long start = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart and the lift at 110 ms give the gesture a speed that touch
        // handling can measure.
        for (int step = 1; step <= 10; step++) {
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + step * 10,
                    android.view.MotionEvent.ACTION_MOVE, x + dx * step / 10, y + dy * step / 10, 0));
        }
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + 110, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private void shot(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // At least 1 by 1, since createBitmap rejects a zero size from a window not laid out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Draws the activity's decor view, so the image holds the activity's window and not a
        // dialog's separate window.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality of 100; a relative file name is taken from
            // the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
