package com.drarovik.melim;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A named list of tracks with a current track, shuffle and repeat modes.
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    public enum Advance { MANUAL, AUTOMATIC }

    // Held while a playlist is being built or loaded (the playlist manager takes it too).
    public static final Object LOCK = new Object();

    public String name;
    public String id;
    public String folder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long created;
    public int version;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    // Index into items, -1 for none.
    public int currentIndex = -1;

    // Waits while a playlist is being built or loaded.
    public static void sync() {
        synchronized (LOCK) {
        }
    }

    // The list can be expanded (and refreshed) through the playlist manager when online.
    public static boolean isExpandable(final Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index >= 0 ? index : -1;
    }

    public boolean isCurrent(final int index) {
        return index >= 0 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    // The same list: same id and name.
    public boolean isSameAs(final Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    // A new random play order over the items.
    public void shuffle() {
        final int count = size();
        final List<Integer> order = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    // Moves to the next track in play order and returns its index; -1 (index unchanged)
    // when there is none to go to.
    public int next(final Advance advance) {
        final int count = size();
        if (count == 0) {
            return -1;
        }

        final int current = getCurrentIndex();
        final List<Integer> order = getPlayOrder();
        final int position = current != -1 ? positionOf(order, current) : -1;

        if (position == -1) {
            currentIndex = indexAt(order, 0);
            return currentIndex;
        }

        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }

        if (position + 1 < count) {
            currentIndex = indexAt(order, position + 1);
            return currentIndex;
        }

        // At the end of the list.
        if (advance == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(order, 0);
            return currentIndex;
        }
        return -1;
    }

    // Moves to the previous track in play order (wrapping to the last) and returns its index.
    public int previous() {
        final int count = size();
        if (count == 0) {
            return -1;
        }

        final int current = getCurrentIndex();
        final List<Integer> order = getPlayOrder();
        final int position = current != -1 ? positionOf(order, current) : -1;

        currentIndex = indexAt(order, position > 0 ? position - 1 : count - 1);
        return currentIndex;
    }

    // The shuffle order when shuffling (made if missing), null for the list order.
    private List<Integer> getPlayOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static int positionOf(final List<Integer> order, final int index) {
        return order != null ? order.indexOf(index) : index;
    }

    private static int indexAt(final List<Integer> order, final int position) {
        return order != null ? order.get(position) : position;
    }

    public static class Builder {

        public enum State { BUILDING, CANCELLED, FINISHED }

        private final Context context;

        public String name;
        public String id;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp = System.currentTimeMillis();
        public State state = State.BUILDING;

        public Builder(final Context context) {
            this.context = context;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.name = name;
            playlist.id = id;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items != null ? new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();

            // The folder is the part of the name before its last '/'.
            final int slash = name != null ? name.lastIndexOf('/') : -1;
            playlist.folder = slash > 0 ? name.substring(0, slash) : "";

            playlist.created = timestamp;
            playlist.version = getVersionCode();
            return playlist;
        }

        private int getVersionCode() {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            }
            catch (final PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
    }
}
