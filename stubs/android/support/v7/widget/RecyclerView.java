// Stand-in for the Android support library's RecyclerView: a FrameLayout holding one framework
// ListView, which does the scrolling, row recycling and long-press context menus; the
// RecyclerView.Adapter is handed on to it through a framework BaseAdapter.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    private final ListView list;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        list = new ListView(context);
        // A RecyclerView draws no dividers between rows.
        list.setDivider(null);
        list.setDividerHeight(0);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // No-op: the hint only spares RecyclerView's own relayouts; the ListView measures itself.
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.list = null;
        }
        layoutManager = layout;
        // A manager already on another RecyclerView is simply taken over here, whereas the real
        // one throws.
        if (layout != null) {
            layout.list = list;
        }
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.listAdapter = null;
        }
        this.adapter = adapter;
        if (adapter == null) {
            list.setAdapter(null);
            return;
        }
        adapter.listAdapter = new ListAdapter(adapter);
        // Rows show even with no layout manager set, whereas the real RecyclerView lays out
        // nothing without one.
        list.setAdapter(adapter.listAdapter);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Hands a RecyclerView.Adapter on to the ListView; rows are reused through their ViewHolder. */
    private static final class ListAdapter extends BaseAdapter {
        private final Adapter<ViewHolder> adapter;

        @SuppressWarnings("unchecked")
        ListAdapter(Adapter<?> adapter) {
            this.adapter = (Adapter<ViewHolder>) adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // The ListView is told of one row type, as it needs the count before any row exists;
        // getView reuses a recycled row only when its tag is a holder made for the same adapter
        // type (if the app puts its own tag on itemView, rows are just made anew).
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = null;
            if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag();
                if (holder.viewType != viewType) {
                    holder = null;
                }
            }
            if (holder == null) {
                holder = adapter.onCreateViewHolder(parent, viewType);
                holder.viewType = viewType;
                holder.itemView.setTag(holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        BaseAdapter listAdapter;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        ListView list;
    }
}
