/*
 * Holds an ordered list of audio tracks with a current index and play modes, and builds such lists
 * in two ways. PlaylistExpander turns parallel resource arrays of files, titles, descriptions and
 * types into tracks. On a worker thread it can also fetch each feed entry over HTTP and parse that
 * feed's RSS items into remote tracks. PlaylistLoader writes a list as versioned JSON through
 * AtomicFile and reads it back. Both helpers keep a load state in which CANCELLED, once set, is
 * never replaced, and they poll it between steps so that another thread can stop them. Each built
 * list is a fresh copy, shuffled at once when its mode asks for it.
 */
package net.mivorio.dev594165.app865689;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Playlist: the tracks of a screen in play order, the current track and the play modes.
 * <p>
 * Shared by the activity, AudioService and the cache sync tasks, so every instance method is
 * synchronized. Playlists come from {@link PlaylistExpander} and {@link PlaylistLoader}.
 */
public class Playlist {
    /**
     * Only ALL_TRACKS changes stepping in next() and previous(); OFF and ONE_TRACK both stop at
     * the ends. The enum name is what the JSON file stores.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Shared by all playlists and created lazily by ensureInitialized(). shuffle() calls that
     * first, so the field is never null when it is used.
     */
    private static Random random;

    public String id;
    public String name = "";
    /** Asset folder; asset items open as folder + "/" + uri */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Set by AudioService on the list it plays; never null */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * The schedule fields are copied by the builders and stored in JSON; nothing in this file
     * reads them otherwise.
     */
    public long scheduleStart;
    public long scheduleInterval;
    public long scheduleEnd;
    public int scheduleMode;

    /**
     * Play order, guarded by this instance's lock like the rest of its state; the builders and the
     * loader fill it before handing the playlist out.
     */
    List<AudioItem> items = new ArrayList<>();
    /** -1 or a valid index */
    int currentIndex = -1;
    /** Epoch ms at which the tracks were built or expanded */
    long timestamp;

    /**
     * Package-private: instances come from PlaylistExpander and PlaylistLoader, which fill the
     * fields directly.
     */
    Playlist() {
    }

    /**
     * Create the Random that shuffle() uses, if missing.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Does the track list hold a feed entry to expand?
     *
     * @param ctx Context
     * @param typesArrayRes track types array
     * @param filesArrayRes files array
     * @return true when some feed entry has a file
     * @throws IllegalArgumentException when types is shorter than files or holds an unknown type
     */
    public static boolean isExpandable(final Context ctx, final int typesArrayRes, final int filesArrayRes) {
        // Reads the arrays straight from resources; no network is touched and only the types are
        // checked.
        final String[] types = ctx.getResources().getStringArray(typesArrayRes);
        final String[] files = ctx.getResources().getStringArray(filesArrayRes);
        // Throws before the loop if types cannot cover every file, so types[i] below is always in
        // range.
        checkTypes(types, files.length);
        for (int i = 0; i < files.length; i++) {
            // A FEED entry whose file is null or "" does not count, so a list whose only feed has
            // an empty file returns false.
            if (TrackType.parse(types[i]) == TrackType.FEED && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates the whole types array up front. An array that is too short throws, and every
     * entry, even past count, goes through TrackType.parse, so a failure from parse comes before
     * any track is built.
     */
    private static void checkTypes(final String[] types, final int count) {
        if (types == null || types.length < count) {
            throw new IllegalArgumentException("Track types array shorter than files array");
        }
        for (final String type : types) {
            TrackType.parse(type);
        }
    }

    public synchronized int size() {
        return items.size();
    }

    /**
     * @param index index
     * @return the item, or null for an invalid index
     */
    public synchronized AudioItem getItem(final int index) {
        // An out-of-range index or -1 gives null instead of throwing, so callers can pass
        // currentIndex directly.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return current index, -1 for none
     */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Select an index; an invalid one selects none.
     *
     * @param index index
     */
    public synchronized void setCurrentIndex(final int index) {
        // Example: with 3 items, setCurrentIndex(5) and setCurrentIndex(-7) both leave -1, so
        // currentIndex never points past the list.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(final int index) {
        // False when nothing is current, since -1 is never a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @param item item
     * @return index of the first item that is the same, else -1
     */
    public synchronized int indexOf(final AudioItem item) {
        // The null check sits in the loop condition, so a null item returns -1 without touching
        // the list; matching goes through AudioItem.isSame.
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param uri uri
     * @return index of the first item with this uri, else -1
     */
    public synchronized int indexOfUrl(final String uri) {
        // Items whose uri is null never match, because equals runs on the given uri.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param index index
     * @return cache key (uri) of the item, null for an invalid index
     */
    public synchronized String getItemKey(final int index) {
        // Same lookup as getItem(), returning only the uri.
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Same playlist: this one, or the same id.
     *
     * @param other Playlist
     * @return true when the same
     */
    public synchronized boolean matches(final Playlist other) {
        // Two distinct instances match only on a non-null, equal id; a playlist with a null id
        // matches only itself. A copy read back by PlaylistLoader matches the playlist it was
        // saved from, because the id is written to the file.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * Needs no lock: it compares references only.
     */
    public boolean isIdentical(final Object other) {
        return this == other;
    }

    /**
     * Same items in the same order?
     *
     * @param other Playlist
     * @return true when other holds the same items in the same order
     */
    public boolean hasSameOrder(final Playlist other) {
        if (other == null) {
            return false;
        }
        // Copy first, so that both locks are never held at once.
        final List<AudioItem> otherItems = other.copyItems();
        synchronized (this) {
            // The other list was copied under its own lock a moment ago, so the answer holds for
            // that snapshot.
            if (otherItems.size() != items.size()) {
                return false;
            }
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isSame(otherItems.get(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The copy is made under this instance's lock, so a caller can compare against it without
     * holding that lock.
     */
    private synchronized List<AudioItem> copyItems() {
        return new ArrayList<>(items);
    }

    /**
     * Reorder the items at random; the current item stays current.
     */
    public synchronized void shuffle() {
        // Creates the shared Random on first use.
        ensureInitialized();
        // Fisher–Yates: each position, from the end down, swaps with a random position at or
        // before it, which gives every order equal odds in n-1 swaps.
        for (int i = items.size() - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final AudioItem item = items.get(i);
            items.set(i, items.get(j));
            items.set(j, item);
            // Follows the current item through each swap. Example: 3 items with current 2; at i =
            // 2 a draw of j = 0 swaps items 0 and 2, so current becomes 0. When j equals i nothing
            // moves and the first branch keeps the same index.
            if (currentIndex == i) {
                currentIndex = j;
            } else if (currentIndex == j) {
                currentIndex = i;
            }
        }
    }

    /**
     * Step to the next item; after the last, to the first only with ALL_TRACKS.
     *
     * @param reason reason
     * @return true when the index moved
     */
    public synchronized boolean next(final AdvanceReason reason) {
        // An empty list has nothing to select, and currentIndex stays -1.
        if (items.isEmpty()) {
            return false;
        }
        // With nothing current, stepping starts at the first item instead of moving past it.
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example: 3 items, current 2. ALL_TRACKS wraps to 0 and returns true; OFF and
            // ONE_TRACK leave 2 and return false.
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Step to the previous item; before the first, to the last only with ALL_TRACKS.
     *
     * @return true when the index moved
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From no selection this also goes to the first item, not the last.
        if (currentIndex < 0) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example: 4 items, current 0, ALL_TRACKS: the index becomes 3.
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds playlists from the parallel track arrays. expand() fetches each feed entry and puts
     * its audio episodes in its place.
     */
    public static class PlaylistExpander {
        /**
         * Set on each HTTP connection for both connecting and reading.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Counts followed hops: up to five redirects are followed, and a sixth redirect response
         * is treated as an error.
         */
        private static final int MAX_REDIRECTS = 5;
        /**
         * Matches a run of exactly four digits with no digit on either side, so "12345" gives no
         * match and a two-digit day is passed over.
         */
        private static final Pattern YEAR = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");

        /**
         * Becomes the playlist's folder.
         */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public long scheduleStart;
        public long scheduleInterval;
        public long scheduleEnd;
        public int scheduleMode;

        /**
         * Never null; the constructor maps null to an empty string.
         */
        private final String name;
        /**
         * Tracks gathered by addTracks() for build(); expand() neither reads nor changes this
         * list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() on another thread is seen by the checks inside expand();
         * writes go through setState() or cancel(), both under this object's lock.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The connection expand() is using, published so that cancel() can disconnect it and
         * unblock a read; cleared when expand() ends.
         */
        private volatile URLConnection connection;
        /**
         * Result of the last successful expand(). It is cleared as each run starts, so
         * getPlaylist() never returns a half-built list.
         */
        private volatile List<AudioItem> expanded;
        private volatile long expandedAt;

        /**
         * No id and an empty name; the context is not kept.
         */
        public PlaylistExpander(final Context ctx) {
            this(null, "");
        }

        /**
         * A null name is stored as empty text.
         */
        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name != null ? name : "";
        }

        /**
         * Append the tracks of the four arrays; feed entries are dropped. No network.
         *
         * @return this
         */
        public PlaylistExpander addTracks(final Context ctx, final int filesRes, final int titlesRes, final int descriptionsRes, final int typesRes) {
            final String[] files = ctx.getResources().getStringArray(filesRes);
            final String[] titles = ctx.getResources().getStringArray(titlesRes);
            final String[] descriptions = ctx.getResources().getStringArray(descriptionsRes);
            final String[] types = ctx.getResources().getStringArray(typesRes);
            // Types must cover every file; titles and descriptions may be shorter, and at() fills
            // any gap with empty text.
            checkTypes(types, files.length);
            for (int i = 0; i < files.length; i++) {
                final TrackType type = TrackType.parse(types[i]);
                // Feed entries need the network, so this offline path leaves them out instead of
                // adding the feed address as a track.
                if (type != TrackType.FEED) {
                    items.add(new AudioItem(files[i], type, at(titles, i), at(descriptions, i)));
                }
            }
            return this;
        }

        /**
         * Example: titles of length 2 and i = 3 give "", as does a null entry, so items never get
         * a null title or description.
         */
        private static String at(final String[] texts, final int i) {
            return texts != null && i < texts.length && texts[i] != null ? texts[i] : "";
        }

        /**
         * Build the tracks, fetching each feed entry over the network (worker thread only). The
         * outcome comes from getPlaylist().
         *
         * @return this
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // Refuses to start once cancelled. A DONE or FAILED expander can run again, and the
            // new run replaces the earlier result.
            if (!setState(PlaylistLoader.LoadState.RUNNING)) {
                return this;
            }
            // Cleared first so that a rerun never leaves the previous result readable while the
            // new one is built.
            expanded = null;
            final List<AudioItem> result = new ArrayList<>();
            try {
                checkTypes(types, files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked once per entry; a cancel that comes in the middle of a feed is
                    // caught inside readFeed().
                    if (isCancelled()) {
                        return this;
                    }
                    final TrackType type = TrackType.parse(types[i]);
                    if (type == TrackType.FEED) {
                        // Fetches the feed at this point, so its episodes take this entry's place
                        // in the order.
                        readFeed(files[i], at(titles, i), result);
                    } else {
                        result.add(new AudioItem(files[i], type, at(titles, i), at(descriptions, i)));
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A cancel that surfaces as an IOException lands here too; setState() then refuses
                // FAILED and the state stays CANCELLED. Runtime errors, such as a bad type, are
                // rethrown after the failure is marked, while checked errors are only recorded in
                // the state.
                setState(PlaylistLoader.LoadState.FAILED);
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                return this;
            } finally {
                // Drops the reference on every exit, including cancel and error, so a later
                // cancel() has nothing stale to disconnect.
                connection = null;
            }
            // The time and the list are stored before the state turns DONE, the state that
            // getPlaylist() requires.
            expandedAt = System.currentTimeMillis();
            expanded = result;
            setState(PlaylistLoader.LoadState.DONE);
            return this;
        }

        /**
         * Opens the address, follows HTTP redirects itself and returns the body stream of a 2xx
         * response. Each new connection is published before any network work so that cancel() can
         * reach it. A non-HTTP URL gets its stream directly, with no timeouts and no status check.
         */
        private InputStream open(final String address) throws IOException {
            URL url = new URL(address);
            for (int redirects = 0; ; redirects++) {
                final URLConnection c = url.openConnection();
                connection = c;
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                if (!(c instanceof HttpURLConnection)) {
                    return c.getInputStream();
                }
                final HttpURLConnection http = (HttpURLConnection) c;
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // Followed here, because HttpURLConnection does not follow http <-> https.
                http.setInstanceFollowRedirects(false);
                http.connect();
                // A cancel() that came while connecting found nothing to disconnect.
                if (isCancelled()) {
                    http.disconnect();
                    throw new IOException("Cancelled");
                }
                final int code = http.getResponseCode();
                final String location = http.getHeaderField("Location");
                // A 3xx response without a Location header, or one past the redirect limit, falls
                // through to the next branch and fails.
                if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                    http.disconnect();
                    // Resolved against the current URL, so a relative Location such as "/feed"
                    // keeps the current scheme and host.
                    url = new URL(url, location);
                } else if (code < 200 || code >= 300) {
                    // Disconnected before throwing, so the refused connection is released.
                    http.disconnect();
                    throw new IOException("HTTP " + code + " for " + url);
                } else {
                    return http.getInputStream();
                }
            }
        }

        /**
         * Streams one RSS document and collects a track for each audio enclosure of each item, in
         * document order. The channel-level title and author are collected as well and applied
         * only after the whole document is read, because they may come before or after the items.
         * Episodes reach result only when the parse finishes, so a feed that throws adds nothing.
         */
        private void readFeed(final String address, final String feedTitle, final List<AudioItem> result) throws IOException, XmlPullParserException {
            final List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = "";
            String channelAuthor = "";
            try (InputStream in = open(address)) {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work it out from the document itself.
                parser.setInput(in, null);
                // Non-null only between an item's start and end tags; it marks that the fields
                // read below belong to an episode.
                List<String> enclosures = null;
                String title = "";
                String description = "";
                String summary = "";
                String author = "";
                String year = "";
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (isCancelled()) {
                        throw new IOException("Cancelled");
                    }
                    // Prefixed names such as itunes:author are compared whole, prefix included.
                    final String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        enclosures = new ArrayList<>();
                        // Every field is reset for each item, so an item without its own author or
                        // year does not inherit the previous item's.
                        title = description = summary = author = year = "";
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && enclosures != null) {
                        // Prefers description and falls back to itunes:summary, then strips
                        // anything shaped like a tag. Example: "<p>Part <b>one</b></p>" becomes
                        // "Part one".
                        final String text = (description.length() > 0 ? description : summary).replaceAll("<[^>]*>", "").trim();
                        // Each audio enclosure becomes its own track, all sharing the item's
                        // title, text, author and year; an item with no usable enclosure adds
                        // nothing.
                        for (final String enclosure : enclosures) {
                            final AudioItem item = new AudioItem(enclosure, TrackType.REMOTE, title, text);
                            item.artist = author;
                            item.year = year;
                            episodes.add(item);
                        }
                        enclosures = null;
                    } else if (event == XmlPullParser.START_TAG && enclosures != null) {
                        if ("enclosure".equals(tag)) {
                            final String url = parser.getAttributeValue(null, "url");
                            final String type = parser.getAttributeValue(null, "type");
                            // Keeps enclosures that have a non-empty url and a type that is
                            // missing or starts with audio/, so "audio/mpeg" passes and
                            // "video/mp4" is skipped.
                            if (url != null && url.length() > 0 && (type == null || type.startsWith("audio/"))) {
                                enclosures.add(url);
                            }
                        } else if ("title".equals(tag)) {
                            // readText() consumes everything through the element's end tag, so
                            // this loop never sees that end tag.
                            title = readText(parser);
                        } else if ("description".equals(tag)) {
                            description = readText(parser);
                        } else if ("itunes:summary".equals(tag)) {
                            summary = readText(parser);
                        } else if ("itunes:author".equals(tag)) {
                            author = readText(parser);
                        } else if ("pubDate".equals(tag)) {
                            final Matcher m = YEAR.matcher(readText(parser));
                            // Only the year is kept; a pubDate without a four-digit run gives an
                            // empty year.
                            year = m.find() ? m.group() : "";
                        }
                    } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
                        // Direct children of <channel>
                        if ("title".equals(tag)) {
                            // Titles nested deeper, such as one inside image, sit at depth 4 and
                            // are not taken.
                            channelTitle = readText(parser);
                        } else if ("itunes:author".equals(tag)) {
                            channelAuthor = readText(parser);
                        }
                    }
                }
            }
            for (final AudioItem item : episodes) {
                // The feed's own channel title wins; the title from the resources is used only
                // when the feed has none.
                item.album = channelTitle.length() > 0 ? channelTitle : feedTitle;
                // An episode's own author wins over the channel's.
                if (item.artist.length() == 0) {
                    item.artist = channelAuthor;
                }
            }
            // Reached only after the whole document parsed without error.
            result.addAll(episodes);
        }

        /**
         * Collects all text up to the end tag that closes the current element, including the text
         * of nested elements, and leaves the parser on that end tag. A start tag and its end tag
         * report the same depth, so only an end tag at the starting depth stops the loop and
         * deeper end tags belong to children. Example: "<title>A <i>B</i></title>" yields "A B".
         */
        private static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
            final int depth = parser.getDepth();
            final StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return text.toString().trim();
        }

        /**
         * A new playlist of the fields and the tracks added so far. No network.
         *
         * @return Playlist, never null
         */
        public Playlist build() {
            // Copies the gathered tracks, so later addTracks() calls do not change a playlist that
            // was already built.
            return makePlaylist(new ArrayList<>(items), System.currentTimeMillis());
        }

        /**
         * @return the playlist of the last completed expand(), null if none, cancelled or failed
         */
        public Playlist getPlaylist() {
            // Read once into a local, so the state check and the copy use the same list even if a
            // rerun clears the field meanwhile.
            final List<AudioItem> result = expanded;
            if (state != PlaylistLoader.LoadState.DONE || result == null) {
                return null;
            }
            // Each call builds a fresh copy, shuffled anew under SHUFFLE, so two calls can return
            // different orders.
            return makePlaylist(new ArrayList<>(result), expandedAt);
        }

        /**
         * currentIndex stays -1 in the new playlist, so the shuffle below moves no selection.
         */
        private Playlist makePlaylist(final List<AudioItem> tracks, final long time) {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.scheduleStart = scheduleStart;
            playlist.scheduleInterval = scheduleInterval;
            playlist.scheduleEnd = scheduleEnd;
            playlist.scheduleMode = scheduleMode;
            // The list handed in belongs to the new playlist from here on.
            playlist.items = tracks;
            playlist.timestamp = time;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Locked together with cancel(), so a cancel cannot fall between the check and the write
         * and then be overwritten. Returns false and changes nothing once cancelled.
         */
        private synchronized boolean setState(final PlaylistLoader.LoadState newState) {
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /**
         * Stop expand() at its next check, and disconnect its open connection. Any thread.
         */
        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoadState.CANCELLED;
            }
            // Read once, because expand() may null the field at any moment. A disconnect makes a
            // blocked read in expand() fail, and that failure leaves the state CANCELLED.
            final URLConnection c = connection;
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder.
     */
    public static class PlaylistLoader {
        /**
         * Shared by both helpers; in each, CANCELLED is final.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written into every file; load() rejects any other value, including a file without one,
         * which optInt reads as 0.
         */
        private static final int VERSION = 1;

        /** Others may set CANCELLED; the loader never overwrites it */
        public volatile LoadState state = LoadState.PENDING;
        /** After load(): the epoch ms at which the loaded tracks were built or expanded */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Result of the last successful load(); getPlaylist() gives it out only while the state is
         * DONE.
         */
        private Playlist loaded;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * This playlist is the one save() writes; load() does not touch it.
         */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read a playlist file of the files folder.
         *
         * @param ctx Context
         * @param filename file name
         * @throws FileNotFoundException when the file is missing
         * @throws IOException on a read or parse error
         */
        public void load(final Context ctx, final String filename) throws IOException {
            // Does nothing when already cancelled.
            if (!setState(LoadState.RUNNING)) {
                return;
            }
            // AtomicFile.openRead() uses the backup file instead when an earlier write was
            // interrupted and left one.
            try (FileInputStream in = new AtomicFile(new File(ctx.getFilesDir(), filename)).openRead()) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks and checks for cancel between them. On cancel it returns
                // without an exception and leaves the state CANCELLED, so getPlaylist() yields
                // null.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding save() writes.
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                if (json.optInt("version") != VERSION) {
                    throw new IOException("Unknown playlist file version in " + filename);
                }
                loaded = fromJson(json);
                // Copied from the file: the time the tracks were built or expanded, not the time
                // of loading.
                timestamp = loaded.timestamp;
            } catch (IOException e) {
                // A missing file (FileNotFoundException) and read errors pass through unchanged.
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                // Parse errors and unknown enum or type names are wrapped, so callers only have to
                // handle IOException.
                setState(LoadState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
            setState(LoadState.DONE);
        }

        /**
         * Write the playlist atomically, with its own timestamp.
         *
         * @param ctx Context
         * @param filename file name
         * @throws IOException on failure
         */
        public void save(final Context ctx, final String filename) throws IOException {
            setState(LoadState.RUNNING);
            final AtomicFile file = new AtomicFile(new File(ctx.getFilesDir(), filename));
            FileOutputStream out = null;
            try {
                // Checked inside the try, so a missing playlist also ends in FAILED.
                if (playlist == null) {
                    throw new IOException("No playlist to save");
                }
                // Serialized in full before startWrite(), so a JSON error never leaves a partial
                // file behind.
                final byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                out = file.startWrite();
                out.write(bytes);
                // finishWrite() commits the new contents; until then readers still see the
                // previous file.
                file.finishWrite(out);
            } catch (IOException | JSONException e) {
                if (out != null) {
                    // failWrite() discards the partial write and keeps the previous file.
                    file.failWrite(out);
                }
                setState(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            setState(LoadState.DONE);
        }

        /**
         * @param ctx Context
         * @return a new playlist of the loaded data, null unless load() succeeded
         */
        public Playlist getPlaylist(final Context ctx) {
            // Null during a load, after a failure or after a cancel.
            return state == LoadState.DONE ? loaded : null;
        }

        /**
         * Holds the playlist's lock for the whole snapshot, so the fields, items and index agree
         * with each other even while the activity or the service changes the playlist.
         */
        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            synchronized (playlist) {
                json.put("version", VERSION);
                json.put("timestamp", playlist.timestamp);
                // JSONObject.put leaves out a key whose value is null, so a null id, folder or uri
                // is not written; fromJson reads a missing key back as null through isNull.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("scheduleStart", playlist.scheduleStart);
                json.put("scheduleInterval", playlist.scheduleInterval);
                json.put("scheduleEnd", playlist.scheduleEnd);
                json.put("scheduleMode", playlist.scheduleMode);
                final JSONArray items = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    final JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    // Written in lowercase; load() passes the same string to TrackType.parse.
                    o.put("type", item.type.name().toLowerCase(Locale.ROOT));
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
            }
            return json;
        }

        /**
         * timestamp, items and each item's type are required, because getLong, getJSONArray and
         * getString throw JSONException when they are missing. The optional fields fall back to
         * empty text, zero or the default modes.
         */
        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.timestamp = json.getLong("timestamp");
            playlist.id = json.isNull("id") ? null : json.getString("id");
            playlist.name = json.optString("name", "");
            playlist.folder = json.isNull("folder") ? null : json.getString("folder");
            // valueOf throws IllegalArgumentException for an unknown name, which load() turns into
            // an IOException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.scheduleStart = json.optLong("scheduleStart");
            playlist.scheduleInterval = json.optLong("scheduleInterval");
            playlist.scheduleEnd = json.optLong("scheduleEnd");
            playlist.scheduleMode = json.optInt("scheduleMode");
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject o = items.getJSONObject(i);
                final AudioItem item = new AudioItem(o.isNull("uri") ? null : o.getString("uri"),
                        TrackType.parse(o.getString("type")), o.optString("title", ""), o.optString("description", ""));
                item.album = o.optString("album", "");
                item.artist = o.optString("artist", "");
                item.year = o.optString("year", "");
                playlist.items.add(item);
            }
            // Applied after the items are added, so the stored index is checked against the real
            // size: index 7 with 3 items becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /**
         * Returns false and changes nothing once the state is CANCELLED.
         */
        private synchronized boolean setState(final LoadState newState) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
