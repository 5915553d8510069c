/*
 * Gives the Robolectric tests a shared harness. Before each test it clears FileProvider's path
 * cache, starts a Backend, and routes AsyncTask work through a single-thread counting executor;
 * after each test it stops the backend. The static helpers drive screens through views, dialogs
 * and menus, and most of them end with settle. Settle idles the main looper until no background
 * call is pending, so assertions made after a helper see finished results. holdCalls and
 * releaseCalls queue background work and replay it later, which lets a test check a screen while
 * its calls are still outstanding. registerPhone walks the first-start flow and sets
 * mainController.
 */
package com.ixtetor.infowire.IOTApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.google.zxing.client.android.CaptureActivity;
import com.ixtetor.infowire.IOTApp.activities.ActivityMain;
import com.ixtetor.infowire.IOTApp.activities.ActivitySetPhoneId;
import com.ixtetor.infowire.IOTApp.backend.Backend;
import com.ixtetor.infowire.managers.StringTableManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the stand-in backend with its seed data for each test, and drives the app's screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Created in startBackend and stopped in stopBackend, so each test gets a fresh one;
     * subclasses read stored records and the calls made from it.
     */
    protected Backend backend;
    /** The controller of the ActivityMain that registerPhone started. */
    protected ActivityController<ActivityMain> mainController;

    /** The app's background calls still running; AsyncTask runs them through this counting executor, one at a
     *  time and in order, as its default executor does. */
    private static final AtomicInteger pending = new AtomicInteger();
    /**
     * The field is static, so the thread outlives each test. With a single thread, tasks finish in
     * the order they were submitted.
     */
    private static final ExecutorService workers = Executors.newSingleThreadExecutor();
    /** While not null, new background calls wait here instead of running (see holdCalls). */
    private static List<Runnable> held;
    /**
     * The count goes up before the task is handed to the thread, so settle never reads zero
     * between the submit and the start. The decrement sits in finally, so a task that throws does
     * not leave settle waiting until its deadline.
     */
    private static final Executor counting = new Executor() {
        @Override
        public void execute(final Runnable task) {
            // A held task is not counted, so settle returns without waiting for it.
            if (held != null) {
                held.add(task);
                return;
            }
            pending.incrementAndGet();
            workers.execute(new Runnable() {
                @Override
                public void run() {
                    try { task.run(); } finally { pending.decrementAndGet(); }
                }
            });
        }
    };

    /**
     * Runs before any screen is built, so every AsyncTask a test starts goes through the counting
     * executor.
     */
    @Before
    public void startBackend() throws Exception {
        // FileProvider keeps the folders it read first for the whole JVM; each test has new ones
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is read with get(null) after access is opened by
        // reflection.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        backend = Backend.start();
        // held is static, so a test that ended after holdCalls without releaseCalls would
        // otherwise hold the next test's calls.
        held = null;
        ShadowPausedAsyncTask.overrideExecutor(counting);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Lets the app's background calls finish and their results reach the main looper. */
    protected static void settle() {
        // After 20 seconds settle returns quietly instead of failing; the assertion that follows
        // reports what went wrong.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Idling first runs the results that finished tasks posted. Those callbacks may start
            // new calls, which is why the count is checked afterwards.
            shadowOf(Looper.getMainLooper()).idle();
            if (pending.get() == 0) {
                // A task that just finished may have posted a result that starts another call.
                // Only two zero readings, with an idle between them, end the wait.
                shadowOf(Looper.getMainLooper()).idle();
                if (pending.get() == 0) return;
            }
            // An interrupt ends settle early without an error.
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** Background calls started from now on wait, as behind a slow network, until releaseCalls. */
    protected static void holdCalls() {
        // From now on, execute queues tasks uncounted until releaseCalls.
        held = new ArrayList<Runnable>();
    }

    /** Lets the held calls run, and settles. */
    protected static void releaseCalls() {
        // held is cleared before the replay, otherwise counting.execute would put the tasks
        // straight back on the list.
        List<Runnable> tasks = held;
        held = null;
        // Replayed in the order they were queued, so they run in their original order.
        for (Runnable task : tasks)
            counting.execute(task);
        settle();
    }

    /** Settles until the condition holds (or fails after a while). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each settle, so one that already holds costs no settle
        // at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met");
            settle();
            Thread.sleep(10);
        }
    }

    /** Builds the screen that `from` started last, with the intent it used, as the system would. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        // getNextStartedActivity consumes the intent, so a later call sees the next one. setup()
        // runs create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity from, Activity finished, Intent request) {
        // The request intent is passed so the shadow can match the result to the request it
        // answers.
        shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    /**
     * Returns null when there is no dialog or the latest one is not an AlertDialog, because
     * instanceof is false on null.
     */
    protected static String latestDialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) return shadowOf((AlertDialog) d).getMessage().toString();
        return null;
    }

    /**
     * There is no settle here: the text is set, but any calls it starts are not awaited.
     */
    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /**
     * Assumes the view with that id is a TextView.
     */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The string table's text for the code. */
    protected static String code(String code) {
        return StringTableManager.stringForCode(code);
    }

    /** Hands `from` the scanner's result for the scan it started last (which must be the scanner). */
    protected static void scan(Activity from, String scanned) {
        // Unlike next, the scanner screen is never built. An OK result carrying SCAN_RESULT is
        // delivered straight to `from`.
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned));
        settle();
    }

    /** Presses a button of the latest AlertDialog. */
    protected static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /** An entry of ActivityMain's menu, the popup of its menu button. */
    protected static MenuItem mainMenu(Activity main, String code) {
        // Clicking the menu button builds the popup, and the entry is then looked up by title in
        // the latest popup.
        click(main, R.id.btnMenu);
        return item(ShadowPopupMenu.getLatestPopupMenu().getMenu(), code);
    }

    /** The screen's options menu as its action bar builds it. */
    protected static Menu options(Activity a) {
        // The menu is built directly with the activity as context. Create runs before prepare, so
        // any enabled or visible states set in prepare are reflected.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The menu's entry labelled with the code's text. */
    protected static MenuItem item(Menu menu, String code) {
        // Titles are compared with the string table's text, so callers pass codes, not literal
        // labels; the first match wins.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(code(code)))
                return menu.getItem(i);
        throw new AssertionError("no menu entry " + code);
    }

    /** Taps a menu entry, which must be enabled. */
    protected static void tap(MenuItem item) {
        // invoke() runs the item's click dispatch the way a real tap does.
        assertTrue(item.isEnabled());
        ((MenuItemImpl) item).invoke();
        settle();
    }

    /** Taps the entry of the screen's options menu labelled with the code's text. */
    protected static void menu(Activity a, String code) {
        tap(item(options(a), code));
    }

    /** Taps row `index` of a UITableView. */
    protected static void tapRow(Activity a, int table, int index) {
        ((ViewGroup) a.findViewById(table)).getChildAt(index).performClick();
        settle();
    }

    /** Taps the row of a UITableView with that title. */
    protected static void tapRow(Activity a, int table, String title) {
        // Unlike the other tapRow, this one compares the literal title, not a code's text.
        ViewGroup rows = (ViewGroup) a.findViewById(table);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without an R.id.title view are skipped.
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.title);
            if (text != null && text.getText().toString().equals(title)) {
                tapRow(a, table, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps row `index` of the screen's list (ListView rows). */
    protected static void tapListRow(Activity a, int index) {
        // getView builds a fresh row from the adapter instead of using the one on screen, so the
        // click only works if getView sets the itemContainer's listener.
        ListView list = (ListView) a.findViewById(R.id.listview);
        list.getAdapter().getView(index, null, list).findViewById(R.id.itemContainer).performClick();
        settle();
    }

    /** Registers the phone through the first start: ActivityMain, then ActivitySetPhoneId, back to ActivityMain. */
    protected ActivityMain registerPhone(String phoneId, String password) {
        // On a first start, ActivityMain launches ActivitySetPhoneId.
        ActivityController<ActivityMain> main = mainController = Robolectric.buildActivity(ActivityMain.class).setup();
        settle();
        // peek leaves the intent in place so next() can still consume it; it is kept as the
        // request that returnResult answers.
        Intent request = shadowOf(main.get()).peekNextStartedActivity();
        // Takes the main screen to the stopped state a screen has when another one covers it.
        main.pause().stop();
        ActivitySetPhoneId setPhoneId = next(main.get(), ActivitySetPhoneId.class).get();
        type(setPhoneId, R.id.txtMobileId, phoneId);
        type(setPhoneId, R.id.txtPassword, password);
        click(setPhoneId, R.id.btnSave);
        settle();
        // The result has to reach main before restart, so that main reacts to the registration
        // when it comes back.
        returnResult(main.get(), setPhoneId, request);
        // Returns main to the foreground with its result in hand, then settles its follow-up
        // calls.
        main.restart().resume();
        settle();
        return main.get();
    }
}
