/*
 * RecyclerView adapter that shows a fixed header view followed by one row per cursor row, reading
 * the "_id" and "title" columns. Adapter position 0 is always the header and position p maps to
 * cursor row p - 1. The item count is therefore the cursor's count plus one, or just one without
 * an open cursor. The adapter owns its cursor: setCursor closes the previous one before swapping
 * it and refreshing. Row taps go to an OnItemClickListener as cursor indexes, and a row bound at a
 * new highest index plays a fade and scale-in animation.
 */
package bz.kakaduapps.recipesmanager.ui.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.GroupEntity;
import bz.kakaduapps.recipesmanager.core.utils.ViewHelper;

/**
 * Адаптер для списка
 */
public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    /**
     * Тип заголовка
     */
    private final static int ITEM_VIEW_TYPE_HEADER = 0;
    /**
     * Тип строки
     */
    private final static int ITEM_VIEW_TYPE_ITEM = 1;
    /**
     * Курсор с данными
     */
    private Cursor cursor;
    /**
     * Layout для заголовка
     */
    private final View header;
    /**
     * Надуватель
     */
    private final LayoutInflater inflater;
    /**
     * Слушатель
     */
    private OnItemClickListener listener;
    /**
     * Предыдущая позиция
     */
    private int mLastPosition = -1;
    /**
     * Время анимации
     */
    private int mDuration = 300;

    /**
     * Получить группу
     *
     * @param position позиция
     * @return GroupEntity
     */
    public GroupEntity getItemGroup(int position) {
        GroupEntity groupEntity = null;
        final Cursor cursor = this.cursor;
        // Returns null when the cursor is missing, closed or the position is out of range. The
        // position is a cursor index without the header offset.
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            // Column indexes are looked up by name on each call, and the cursor is left positioned
            // on the requested row.
            groupEntity = new GroupEntity(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("title")));
        }
        return groupEntity;
    }

    /**
     * Конструктор
     *
     * @param header заголовок
     * @param cursor курсор
     * @param inflater надуватель
     */
    public GroupAdapter(View header, Cursor cursor, LayoutInflater inflater) {
        this.inflater = inflater;

        // A header is required because position 0 always renders it.
        if (header == null) {
            throw new IllegalArgumentException("grid_image_header_transparent may not be null");
        }

        this.header = header;

        initCursor(cursor);
    }

    private void initCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Установить курсор
     *
     * @param cursor Курсор
     */
    public void setCursor(Cursor cursor) {
        // The old cursor is closed before it is replaced, so passing in the cursor already held
        // closes it, after which only the header is shown.
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        initCursor(cursor);
        // Full refresh. mLastPosition is not reset, so new rows at or below the previous highest
        // index skip the entry animation.
        notifyDataSetChanged();
    }

    /**
     * Является ли позиция заголовком
     *
     * @param position позиция
     * @return true для заголовка
     */
    public boolean isHeader(int position) {
        return position == 0;
    }

    @Override
    public GroupAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        GroupAdapter.ViewHolder holder;
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            // The single header View passed to the constructor backs the header holder instead of
            // an inflated layout.
            holder = new ViewHolder(header);
        } else {
            final View view = inflater.inflate(R.layout.list_item_group, viewGroup, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    /**
     * Установить слушатель
     *
     * @param listener слушатель
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // The header view is supplied ready-made, so binding skips it.
        if (!isHeader(position)) {
            if (cursor == null) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }

            // For example, adapter position 3 reads cursor row 2.
            final int position_item = getPosition(position);

            if (!cursor.moveToPosition(position_item)) {
                throw new IllegalStateException("couldn't move cursor to position " + position_item);
            }

            final String title = cursor.getString(cursor.getColumnIndex("title"));

            // The count field is always blanked for groups.
            viewHolder.count.setText("");
            viewHolder.title.setText(!TextUtils.isEmpty(title) ? title : "");

            viewHolder.group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener receives the cursor index captured at bind time, which
                        // getItemGroup accepts directly.
                        listener.onItemClick(position_item);
                    }
                }
            });

            viewHolder.group.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onItemLongClick(position_item, v);
                    }
                    // Returning true consumes the long press so no normal click follows it.
                    return true;
                }
            });


            //Анимации
            if (position_item > mLastPosition) {
                for (Animator anim : getAnimators(viewHolder.itemView)) {
                    anim.setDuration(mDuration).start();
                }
                mLastPosition = position_item;
            } else {
                ViewHelper.clear(viewHolder.itemView);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header. A null or closed cursor leaves only the header.
        return (cursor != null && !cursor.isClosed()) ? cursor.getCount() + 1 : 1;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the adapter positions themselves.
        return position;
    }

    private int getPosition(int index) {
        //минус Header
        return index - 1;
    }

    /**
     * Класс для работы с View
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Заголовок
         */
        TextView title;
        /**
         * Количество
         */
        TextView count;
        /**
         * Группа
         */
        View group;

        /**
         * Конструктор
         *
         * @param itemView View
         */
        public ViewHolder(View itemView) {
            super(itemView);
            // Only row holders are bound, so fields left null in the header's holder are never
            // touched.
            title = (TextView) itemView.findViewById(R.id.item_title);
            count = (TextView) itemView.findViewById(R.id.item_count);
            group = itemView.findViewById(R.id.item_group);
        }

    }

    /**
     * Стандартный слушатель
     */
    public interface OnItemClickListener {
        void onItemClick(int pos);

        void onItemLongClick(int pos, View view);
    }

    /**
     * Анимация
     *
     * @param view объект
     * @return Animator[]
     */
    protected Animator[] getAnimators(View view) {
        // Fades from transparent to opaque while growing from half size on both axes.
        // onBindViewHolder runs each animator for mDuration, 300 ms.
        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", .5f, 1f);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", .5f, 1f);
        return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", 0.f, 1f), scaleX, scaleY};
    }
}
