/*
 * Shows each track of a Playlist as a RecyclerView row and passes taps and context-menu requests
 * back to the owner by row position. Each holder gets its click and context-menu listeners once,
 * when it is created. Those listeners read the position stored on the holder at bind time, so a
 * recycled holder reports the row it now shows. A null playlist gives an empty list.
 */
package com.drarovik.melim;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The playlist's rows: title and description, the current track marked.
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * Set on every bind. It stays NO_POSITION until the holder is first bound, and that is the
         * value a listener would receive before then.
         */
        int position = RecyclerView.NO_POSITION;

        ViewHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    /**
     * Assigning this field directly does not refresh the rows; setPlaylist also calls
     * notifyDataSetChanged.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public AudioListAdapter(final Context context, final OnTrackClickListener clickListener,
                            final OnTrackContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));

        // Made once per holder rather than on every bind, so reading holder.position at click time
        // is what keeps the callback pointing at the right row after reuse.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickListener != null) {
                    clickListener.onTrackClick(holder.position);
                }
            }
        });

        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.position);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.position = position;

        // A position outside the playlist makes getItem return null, and both texts are then
        // blanked instead of failing.
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");

        // Mark the current track.
        final boolean current = playlist != null && playlist.isCurrent(position);
        // Activated, selected and typeface are set in both states because holders are reused.
        // Without resetting them here, a row that was once current would keep its highlight and
        // bold title.
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
