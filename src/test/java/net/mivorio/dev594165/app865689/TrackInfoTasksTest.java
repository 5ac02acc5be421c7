/*
 * Checks that AssetInfoTask and StreamInfoTask pass their results to either callback type. An
 * ExpandCallback gets an ExpandResult with tag fields, and a TrackInfoCallback gets the plain
 * result. Both callbacks write into the one slot got, and await() runs the device until that slot
 * is filled. Each test clears the slot between its two runs. Tags are registered with
 * Robolectric's ShadowMediaMetadataRetriever, keyed by the same data source the task then opens.
 */
package net.mivorio.dev594165.app865689;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** AssetInfoTask and StreamInfoTask, each through both of its callback forms. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String ASSET = "Audio440421/playlist_865689_594165_440421/silence.wav";
    private static final String REMOTE = "http://localhost:8089/audio/episode1.wav";

    /**
     * A one-element array so the lambdas can store a result; null means nothing has arrived yet.
     */
    private final Object[] got = new Object[1];
    private final ExpandCallback expand = result -> got[0] = result;
    /**
     * A null result is stored as the string "null", because a null in got would look as if no
     * callback had run.
     */
    private final TrackInfoCallback info = result -> got[0] = result == null ? "null" : result;

    @Before
    public void setUp() {
        Device.install();
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quiet Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silences");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    private Object await() {
        // Waits up to 10000 ms and fails if neither callback fired.
        assertTrue(Device.runUntil(() -> got[0] != null, 10000));
        return got[0];
    }

    private static void assertTags(Object result) {
        ExpandResult tags = (ExpandResult) result;
        assertEquals("Quiet Band", tags.artist);
        assertEquals("Silences", tags.album);
        assertEquals("2019", tags.year);
    }

    private static AssetFileDescriptor openAsset() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
    }

    @Test
    public void anAssetsTagsGoToTheExpandFormAndTheEmptyResultToTheTrackInfoForm() throws Exception {
        // This descriptor only builds the DataSource key for the tags and is closed again; the
        // task gets a fresh one from openAsset.
        try (AssetFileDescriptor afd = openAsset()) {
            tag(DataSource.toDataSource(afd));
        }
        new AssetInfoTask(expand).execute(openAsset());
        assertTags(await());

        // Cleared so await waits for the second task instead of returning the first result.
        got[0] = null;
        new AssetInfoTask(info).execute(openAsset());
        // assertSame: the TrackInfoCallback form receives the very instance FetchResult.empty()
        // returns.
        assertSame(FetchResult.empty(), await());
    }

    @Test
    public void aRemoteFilesTagsGoToTheExpandFormAndAFailureGivesNullToTheTrackInfoForm() {
        tag(DataSource.toDataSource(REMOTE, new HashMap<>()));
        new StreamInfoTask(expand).execute(REMOTE);
        assertTags(await());

        got[0] = null;
        String broken = "http://localhost:8089/audio/broken.wav";
        // The retriever throws for this URL, so StreamInfoTask takes its failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        new StreamInfoTask(info).execute(broken);
        // The string "null" shows the callback ran with null, not that it never ran.
        assertEquals("null", await());
    }
}
