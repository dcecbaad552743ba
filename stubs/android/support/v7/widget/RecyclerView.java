// Small stand-in for the Android Support Library's RecyclerView (Google's repository
// is unreachable here): a ListView driven by a RecyclerView-style Adapter/ViewHolder.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // No-op: a ListView needs no such hint.
    public void setHasFixedSize(final boolean hasFixedSize) {
    }

    public void setLayoutManager(final LinearLayoutManager layout) {
        layout.recycler = this;
    }

    public void setAdapter(final Adapter<?> adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public Adapter<?> getAdapter() {
        return (Adapter<?>) super.getAdapter();
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        /**
         * Uses the position as the id, whereas the library's Adapter gives NO_ID by default.
         */
        @Override
        public long getItemId(final int position) {
            return position;
        }

        // Each row view carries its holder in its tag.
        @Override
        @SuppressWarnings("unchecked")
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final VH holder;
            if (convertView == null) {
                // The view type is always 0 here, whereas the library passes the adapter's item
                // view type for the position.
                holder = onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            } else {
                holder = (VH) convertView.getTag();
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(final View itemView) {
            this.itemView = itemView;
        }
    }
}
