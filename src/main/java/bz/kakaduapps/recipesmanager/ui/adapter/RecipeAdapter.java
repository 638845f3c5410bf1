/*
 * Feeds a RecyclerView from a database cursor, with a header view supplied by the caller fixed at
 * adapter position 0 and one inflated recipe row for each cursor row after it. Adapter positions
 * map to cursor rows by subtracting one, so click callbacks and getItemRecipe both work in cursor
 * row indices. The adapter owns the cursor it holds: setCursor closes the previous one before
 * swapping in the new one and refreshing. A row fades and scales in only the first time a higher
 * row index is bound.
 */
package bz.kakaduapps.recipesmanager.ui.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.utils.ViewHelper;

/**
 * Адаптер списка рецептов с заголовком в первой позиции
 */
public class RecipeAdapter extends RecyclerView.Adapter<RecipeAdapter.ViewHolder> {

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    private Cursor cursor;
    /**
     * Entrance animation length in milliseconds, and the highest cursor row already animated; -1
     * means none yet, so row 0 animates on its first bind.
     */
    private int mDuration = 300;
    private int mLastPosition = -1;
    private final View header;
    private final LayoutInflater inflater;
    private OnItemClickListener listener;

    public RecipeAdapter(View headerView, Cursor cursor, LayoutInflater inflater) {
        this.inflater = inflater;
        if (headerView == null) {
            throw new IllegalArgumentException("grid_image_header_transparent may not be null");
        }
        header = headerView;
        initCursor(cursor);
    }


    private void initCursor(Cursor c) {
        cursor = c;
    }

    /**
     * Closes the cursor currently held unless it is null or already closed, so passing the same
     * cursor again would close it; a null argument leaves only the header in the list.
     */
    public void setCursor(Cursor cursor) {
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        initCursor(cursor);
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        return position == 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder;

        if (viewType == ITEM_VIEW_TYPE_HEADER)
            holder = new ViewHolder(header);
        else {
            final View view = inflater.inflate(R.layout.list_item_recipe, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int adapterPosition) {

        // The header view arrives ready-made from the constructor, so position 0 gets no binding.
        if (!isHeader(adapterPosition)) {

            if (cursor == null) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            // Example: with 4 cursor rows the adapter holds 5 items, and adapter position 3 reads
            // cursor row 2.
            final int position = getPosition(adapterPosition);
            if (!cursor.moveToPosition(position))
                throw new IllegalStateException("couldn't move cursor to position " + position);
            holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
            holder.time.setText(RecipeEntity.getTimeString(cursor.getInt(cursor.getColumnIndex("time_cooking"))));
            // The handlers capture the cursor row index, not the adapter position, so listeners
            // receive the index that getItemRecipe expects.
            holder.group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(position);
                }
            });
            holder.group.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null)
                        listener.onItemLongClick(position, v);
                    return true;
                }
            });
            // анимация
            if (position > mLastPosition) {
                for (Animator anim : getAnimators(holder.itemView)) {
                    anim.setDuration(mDuration).start();
                }
                mLastPosition = position;
            } else {
                ViewHelper.clear(holder.itemView);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }


    @Override
    public int getItemCount() {
        // One extra slot for the header; with a null or closed cursor the list holds only the
        // header.
        return (cursor != null && !cursor.isClosed()) ? cursor.getCount() + 1 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Used for both view types; for the header, these lookups find views only if the header layout
     * contains those ids.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, time;
        View group;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            time = (TextView) itemView.findViewById(R.id.item_time);
            group = itemView.findViewById(R.id.item_group);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position, View view);
    }

    private int getPosition(int position) {
        return position - 1;
    }

    /**
     * Three animators start together on the same view: alpha from 0 to 1, and both scale axes from
     * half size to full.
     */
    protected Animator[] getAnimators(View view) {
        final ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f);
        final ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f);

        return new Animator[]{
                ObjectAnimator.ofFloat(view, "alpha", 0, 1f), animatorX, animatorY};
    }

    /**
     * Takes a cursor row index, as delivered by OnItemClickListener, and returns null when the
     * cursor is missing, closed or cannot move to that row.
     */
    public RecipeEntity getItemRecipe(int position) {
        final Cursor cursor = this.cursor;
        if(cursor != null && !cursor.isClosed() && cursor.moveToPosition(position))
            return new RecipeEntity(cursor);
        else
            return null;
    }
}
