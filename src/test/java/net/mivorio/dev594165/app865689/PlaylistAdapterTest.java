/*
 * Checks what PlaylistAdapter shows and does for the three rows of the Audio440421 list. The
 * adapter is put in a real RecyclerView, measured and laid out at 480 by 800, so rows are bound
 * the way a screen binds them. Playlist fields are changed between layouts to show that the
 * adapter reads them when it binds. Helpers read a row's text, its state mark and its context
 * menu.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rows of the Audio440421 list (asset, remote, stream) as a screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Three tracks built from the Audio440421 resource arrays; the titles, descriptions and URL
     * the tests expect come from those arrays.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio440421_track_files,
            R.array.Audio440421_track_titles, R.array.Audio440421_track_descriptions, R.array.Audio440421_track_types).build();
    /**
     * -2 differs from every position and from RecyclerView's -1, so a click that never reached the
     * listener shows.
     */
    private int clicked = -2;
    /**
     * The row menu hook adds group 1 "Track info" with the row's position as item id, which is why
     * every menu starts with that entry.
     */
    private final PlaylistAdapter adapter = new PlaylistAdapter(app, position -> clicked = position,
            (menu, position) -> menu.add(1, position, 0, R.string.audio_context_menu_track_info),
            playlist, R.layout.audio_list_row_audio440421);
    private RecyclerView list;

    /**
     * Creates the list on first use, then measures and lays it out on every call, so changes made
     * since the last call are bound before the holder is looked up.
     */
    private View row(int position) {
        if (list == null) {
            list = new RecyclerView(app);
            list.setLayoutManager(new LinearLayoutManager(app));
            list.setAdapter(adapter);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden field gives null, so a test can assert that a row hides an empty value.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Integer mark(View row) {
        ImageView state = row.findViewById(R.id.row_state);
        // getCreatedFromResId gives the drawable's resource id, which is compared with
        // android.R.drawable ids; null means the row shows no mark.
        return state.getDrawable() == null ? null : shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTitleOrUriAndDescriptionAndReportClicks() {
        // The fields are blanked after the build. An empty description is then hidden, and an
        // empty title falls back to the item's URI.
        playlist.getItem(1).description = "";
        playlist.getItem(2).title = "";
        assertEquals(3, adapter.getItemCount());
        assertEquals("Quiet start", text(row(0), R.id.row_title));
        assertEquals("A second of silence from the app", text(row(0), R.id.row_description));
        assertNull(text(row(1), R.id.row_description));
        assertEquals("http://localhost:8089/stream", text(row(2), R.id.row_title));
        row(2).performClick();
        assertEquals(2, clicked);
    }

    @Test
    public void onlyTheCurrentRowShowsThePlayOrPauseMark() {
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlayerState.Preparing;
        // Only the current row is activated; in Preparing it shows the play mark.
        assertTrue(row(1).isActivated());
        assertEquals(Integer.valueOf(android.R.drawable.ic_media_play), mark(row(1)));
        assertFalse(row(0).isActivated());
        assertNull(mark(row(0)));

        playlist.playerState = AudioService.PlayerState.Paused;
        // playerState is a plain field, so the adapter must be told to rebind before the new mark
        // appears.
        adapter.notifyDataSetChanged();
        assertEquals(Integer.valueOf(android.R.drawable.ic_media_pause), mark(row(1)));
        playlist.playerState = AudioService.PlayerState.Stopped;
        adapter.notifyDataSetChanged();
        assertNull(mark(row(1)));
        // Stopped clears the mark, but the row stays activated as the current one.
        assertTrue(row(1).isActivated());
    }

    /**
     * Every item id must equal the row's position. Each entry reads as "groupId title", so the
     * group number shows which part of the menu added it.
     */
    private List<String> menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        row(position).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(position, menu.getItem(i).getItemId());
            entries.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
        }
        return entries;
    }

    @Test
    public void theRowMenuAddsCacheEntriesForACacheableItemAndPlayerEntriesForTheCurrentRow() {
        playlist.setCurrentIndex(2);
        // Row 0 holds an asset and row 1 a remote file, which gets download entries 11 to 13 and
        // 19. Only current row 2 gets Pause, Stop and Restart after Play.
        assertEquals(List.of("1 Track info", "14 Play"), menu(0));
        assertEquals(List.of("1 Track info", "11 Download and play", "12 Download", "13 Cancel download",
                "19 Delete download", "14 Play"), menu(1));
        assertEquals(List.of("1 Track info", "14 Play", "16 Pause", "17 Stop", "18 Restart"), menu(2));
    }
}
