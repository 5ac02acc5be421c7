/*
 * Drives a Robolectric activity the way a user does: starts it from its launcher intent, waits
 * until its RecyclerView has rows, reads and clicks rows, controls, options items and long-press
 * entries, and draws the screen to a PNG. Every helper finds the list by R.id.recycler. Helpers
 * that look up view holders or sizes first lay out the decor view at display size, because holders
 * and sizes exist only after a layout pass. The ManagedDialogs shadow and the DeviceActivity
 * reflector send managed-dialog calls to Activity's own code.
 */
package net.mivorio.dev594165.app865689;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Drives a screen the way a user does, for the screen tests and the run command. All calls are on
 * the test (main) thread, and each action ends with {@link Device#run()}.
 * <ul>
 * <li>{@link #start(Class)}: the stand-in server, {@link Device#install()}, then the activity from
 * the app's own launcher intent for it, created, started and resumed; returns once its list
 * shows.</li>
 * <li>{@link #rows(Activity)}: the text of every row, as the list's adapter binds it;
 * {@link #shownRows(Activity)}: the rows as they show.</li>
 * <li>{@link #clickRow}, {@link #click}, {@link #clickOption}, {@link #clickRowMenu}: a row, a
 * control, an options item, an entry of a row's long-press menu.</li>
 * <li>{@link #text}, {@link #shows}: what a view of the screen or of a dialog shows.</li>
 * <li>{@link #drawPng(Activity, File)}: draws a screen to a PNG (needs
 * {@code @GraphicsMode(NATIVE)}).</li>
 * <li>{@link ManagedDialogs}: managed dialogs (showDialog, removeDialog) as on a device, for every
 * test (src/test/resources/robolectric.properties names it; a test class's own @Config(shadows)
 * for Activity would clash with it, as Robolectric keeps an instance's shadow class).</li>
 * </ul>
 */
public final class Screens {

    /** How long start and the waits below give the device (ms). */
    private static final long TIMEOUT = 30000;

    private Screens() {
    }

    /** The launcher intent the app declares for this activity; fails when it declares none. */
    public static Intent launcher(Class<? extends Activity> cls) {
        final Application app = RuntimeEnvironment.getApplication();
        // The query is limited to this app's package, so a launcher activity of another package
        // never matches.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            final ActivityInfo activity = info.activityInfo;
            if (activity.name.equals(cls.getName())) {
                // The query intent is copied, its package restriction dropped and the component
                // set explicitly, with the NEW_TASK and RESET_TASK_IF_NEEDED flags a launcher
                // start carries.
                return new Intent(main).setPackage(null).setClassName(activity.packageName, activity.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        throw new AssertionError(cls.getName() + " is no launcher activity of the app");
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> cls) {
        // StandInServer and Device.install() must come before setup(), so both are in place before
        // the activity's lifecycle runs; setup() creates, starts, resumes and shows it.
        StandInServer.start();
        Device.install();
        final ActivityController<T> controller = Robolectric.buildActivity(cls, launcher(cls)).setup();
        awaitList(controller.get());
        return controller;
    }

    /** Waits until the screen's list shows at least one row; fails on timeout. */
    public static void awaitList(Activity activity) {
        // All three must hold: an adapter, at least one item, and at least one laid-out child. The
        // condition calls layout() on every check, because the child count stays 0 without a
        // layout pass.
        if (!Device.runUntil(() -> list(activity).getAdapter() != null
                && list(activity).getAdapter().getItemCount() > 0 && layout(activity).getChildCount() > 0, TIMEOUT)) {
            throw new AssertionError(activity.getClass().getSimpleName() + " shows no list");
        }
    }

    /** Runs the device until the condition holds; fails on timeout. */
    public static void await(String what, BooleanSupplier condition) {
        if (!Device.runUntil(condition, TIMEOUT)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    private static RecyclerView list(Activity activity) {
        // A missing view gives null here, and a view under this id that is no RecyclerView throws
        // ClassCastException.
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Every row's text: its title, then " — " and its description when that shows. Rows are bound
     * by the list's own adapter, so rows scrolled out of sight count too.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<String> rows(Activity activity) {
        final RecyclerView list = list(activity);
        final RecyclerView.Adapter adapter = list.getAdapter();
        final List<String> rows = new ArrayList<>();
        // The null check in the loop condition makes a list without an adapter give an empty
        // result instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder of its own view type and is bound directly, not
            // through the list's recycling, so positions out of sight are read too and the list's
            // attached views are not used.
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(rowText(holder.itemView));
        }
        return rows;
    }

    /**
     * The text of each row the list shows now, from its first position up to the first row out of
     * sight, as the list last bound it (after a layout pass). Unlike {@link #rows}, it sees stale rows.
     */
    public static List<String> shownRows(Activity activity) {
        layout(activity);
        final RecyclerView list = list(activity);
        final List<String> rows = new ArrayList<>();
        // Uses the number of rows read so far as the next position, 0, 1, 2 and so on, and stops
        // at the first position with no holder; with 5 rows fitting on screen, positions 0 to 4
        // are read and 5 gives null.
        for (RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0); holder != null;
                holder = list.findViewHolderForAdapterPosition(rows.size())) {
            rows.add(rowText(holder.itemView));
        }
        return rows;
    }

    /**
     * Switches shuffle on with the screen's shuffle indicator; while the list happens to keep its
     * order, switches it off and on again, so that the order surely changes. Fails if it never does.
     */
    public static void shuffleUntilReordered(Activity activity) {
        final List<String> before = rows(activity);
        // At most 20 attempts; if every one keeps the order from before the first click, the
        // method fails.
        for (int i = 0; i < 20; i++) {
            click(activity, R.id.indicator_shuffle);
            // Compared through rows(), which binds every item, not only the visible ones.
            if (!rows(activity).equals(before)) {
                return;
            }
            // Switches shuffle off again so the next pass switches it on anew.
            click(activity, R.id.indicator_shuffle);
        }
        throw new AssertionError("shuffle never changed the order of " + before);
    }

    /**
     * Puts an episode that sorts before the others (a copy of episode1.wav) on the stand-in's podcast
     * host, chooses Refresh and waits for the longer list; the episode is gone again afterwards.
     */
    public static void refreshWithAnEpisodeFirst(Activity activity) throws IOException {
        // The folder defaults to stubs/server/audio relative to the working directory; the
        // standin.audio property can point elsewhere.
        final File folder = new File(System.getProperty("standin.audio", "stubs/server/audio"));
        final File added = new File(folder, "episode0.wav");
        final int size = rows(activity).size();
        // Files.copy throws FileAlreadyExistsException if episode0.wav is already there, and then
        // no refresh happens.
        Files.copy(new File(folder, "episode1.wav").toPath(), added.toPath());
        try {
            clickOption(activity, R.id.refresh);
            // Waits for exactly one row more than before; 3 rows before means waiting for 4.
            await("the longer list", () -> rows(activity).size() == size + 1);
        } finally {
            // Deleted in finally, whether the wait succeeds or times out.
            added.delete();
        }
    }

    private static String rowText(View row) {
        final String title = text(row, R.id.row_title);
        final String description = text(row, R.id.row_description);
        // A missing or empty description yields the title alone, "Intro" rather than "Intro — ";
        // with no title view the result is null, or starts with "null" when a description shows.
        return description == null || description.isEmpty() ? title : title + " — " + description;
    }

    /** The row's view on screen (scrolled into sight and laid out). */
    private static View row(Activity activity, int position) {
        final RecyclerView list = list(activity);
        // Scrolls before laying out, because findViewHolderForAdapterPosition gives null for a
        // position that is not laid out.
        list.scrollToPosition(position);
        layout(activity);
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position + " on screen");
        }
        return holder.itemView;
    }

    public static void clickRow(Activity activity, int position) {
        // performClick returns false when no click listener ran, which counts as a failure.
        if (!row(activity, position).performClick()) {
            throw new AssertionError("row " + position + " takes no click");
        }
        Device.run();
    }

    /** Clicks a view of the screen (a control) by its id. */
    public static void click(Activity activity, int viewId) {
        final View view = activity.findViewById(viewId);
        // Fails if the view is absent, hidden by itself or by a parent, or runs no click listener;
        // the message names the id by its resource name.
        if (view == null || !view.isShown() || !view.performClick()) {
            throw new AssertionError("no clickable view " + name(viewId) + " showing");
        }
        Device.run();
    }

    /** The screen's options menu as the toolbar holds it (created and prepared). */
    public static Menu options(Activity activity) {
        // Invalidating and then running the device lets the activity rebuild the menu, so the menu
        // read next reflects the current state.
        activity.invalidateOptionsMenu();
        Device.run();
        final Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu == null) {
            throw new AssertionError("no options menu");
        }
        // Called explicitly so that items the screen hides or disables when the menu is prepared
        // are in their current state.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects an options item (also one of a submenu) of the screen's menu by its id. */
    public static void clickOption(Activity activity, int itemId) {
        final MenuItem item = options(activity).findItem(itemId);
        // findItem also searches submenus; a hidden or disabled item counts as absent, as a user
        // could not pick it.
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            throw new AssertionError("no options item " + name(itemId));
        }
        // Dispatched as the options panel does, so the activity's onOptionsItemSelected runs.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Device.run();
    }

    /** The titles of a row's long-press menu, as the screen and the adapter build it. */
    public static List<String> rowMenu(Activity activity, int position) {
        final List<String> titles = new ArrayList<>();
        // A fresh menu is built on every call, so the titles follow the row's current state.
        final Menu menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    /** Selects the entry of a row's long-press menu with this title. */
    public static void clickRowMenu(Activity activity, int position, String title) {
        // FEATURE_CONTEXT_MENU routes the item to the activity's onContextItemSelected.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, rowMenuItem(activity, position, title));
        Device.run();
    }

    /**
     * The entry of a row's long-press menu with this title, to select it later with
     * {@code activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item)} (e.g. two selections
     * before the device runs).
     */
    public static MenuItem rowMenuItem(Activity activity, int position, String title) {
        final Menu menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a missing title into "null", so the comparison never throws on
            // an item without a title.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        // The failure lists every entry the row offers, built once more through rowMenu.
        throw new AssertionError("row " + position + " has no menu entry \"" + title + "\" but "
                + rowMenu(activity, position));
    }

    /** The text of a TextView below root (a screen's decor view, a dialog's, a row), or null. */
    public static String text(View root, int viewId) {
        final View view = root.findViewById(viewId);
        // A missing id and a view that is no TextView both give null, so callers cannot tell the
        // two apart.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    public static String text(Activity activity, int viewId) {
        return text(activity.getWindow().getDecorView(), viewId);
    }

    /** Whether the view below root is there and shown (it and its parents visible). */
    public static boolean shows(View root, int viewId) {
        final View view = root.findViewById(viewId);
        // isShown is true only if the view and all its ancestors are visible and the view is
        // attached to a window.
        return view != null && view.isShown();
    }

    /** The dialog's window content. */
    public static View view(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Draws the screen, laid out at the display's size, to a PNG file (needs NATIVE graphics). */
    public static File drawPng(Activity activity, File file) throws IOException {
        // Laying out first gives the decor view the display's size; Bitmap.createBitmap rejects a
        // width or height of 0.
        layout(activity);
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The result of mkdirs is not checked, so a folder that cannot be made shows up as an
        // exception from FileOutputStream.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Managed dialogs as on a device. Robolectric's own ShadowActivity calls onPrepareDialog only
     * when it creates a dialog, and its removeDialog forgets the dialog without dismissing it; a
     * device prepares the dialog on every showDialog and dismisses it on removeDialog. This shadow
     * runs Activity's own code for both.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow belongs to, on which the reflector calls run.
         */
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct call runs Activity's real showDialog rather than the shadowed one, so
            // onPrepareDialog runs on every showDialog.
            return Reflector.reflector(DeviceActivity.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            Reflector.reflector(DeviceActivity.class, real).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Runs Activity's own removeDialog, which dismisses the dialog as well as forgetting
            // it.
            Reflector.reflector(DeviceActivity.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DeviceActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    private static ContextMenuBuilder contextMenu(Activity activity, int position) {
        // View.createContextMenu fills the builder through the row's own onCreateContextMenu, its
        // context-menu listener, and then its parents.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** Measures and lays out the screen at the display's size, as a frame would. */
    private static ViewGroup layout(Activity activity) {
        final View decor = activity.getWindow().getDecorView();
        final DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // EXACTLY specs force the display's width and height whatever size the views ask for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, m.widthPixels, m.heightPixels);
        // Returns the list so a layout pass and a read of the list chain in one expression, as
        // awaitList does.
        return list(activity);
    }

    private static String name(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            // An id without a resource entry throws Resources.NotFoundException, a
            // RuntimeException, and prints as hex instead; id 255 prints as #ff.
            return "#" + Integer.toHexString(id);
        }
    }
}
