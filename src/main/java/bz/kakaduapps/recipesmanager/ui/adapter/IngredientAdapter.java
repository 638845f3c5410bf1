/*
 * RecyclerView adapter for ingredients and photos, laid out as one run of positions: a header view
 * at 0, one row per ingredient, a footer view, then one cell per photo and, in edit mode only, a
 * final add-photo cell. With 3 ingredients, 2 photos and editing on, positions 0, 1-3, 4, 5-6 and
 * 7 hold the header, the ingredients, the footer, the photos and the add cell, for a count of 8.
 * getItemViewType derives each type from the position and the two list sizes, and getPosition
 * turns a position into an index within its list. Taps go through OnItemClickListener, with
 * edit-only actions wired only when isEdit is set. Removed photos with a positive id are collected
 * for later deletion.
 */
package bz.kakaduapps.recipesmanager.ui.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.TypeIngredient;
import bz.kakaduapps.recipesmanager.core.utils.ViewHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Адаптер ингридиентов
 */
public class IngredientAdapter extends RecyclerView.Adapter<IngredientAdapter.ViewHolder> {

    /**
     * Тип заголовка
     */
    private final static int ITEM_VIEW_TYPE_HEADER = 0;
    /**
     * ITEM_VIEW_TYPE_ITEM_COMMENT marks the footer view. The other types are ingredient rows,
     * photo cells and the add-photo cell.
     */
    private final static int ITEM_VIEW_TYPE_ITEM_COMMENT = 1;
    private final static int ITEM_VIEW_TYPE_ITEM = 2;
    private final static int ITEM_VIEW_TYPE_ITEM_IMAGE = 3;
    private final static int ITEM_VIEW_TYPE_ITEM_IMAGE_ADD = 4;
    /**
     * Сущности
     */
    private List<IngredientEntity> entities;
    /**
     * Layout для заголовка
     */
    private final View header;
    /**
     * Footer view placed directly after the last ingredient.
     */
    private final View footer;
    /**
     * Надуватель
     */
    private final LayoutInflater inflater;
    /**
     * Режим редактирования ?
     */
    private final boolean isEdit;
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
     * Фото
     */

    private ArrayList<PhotoEntity> dataPhoto;
    /**
     * Фото для удаления
     */
    private ArrayList<PhotoEntity> dataPhotoToDelete;

    /**
     * Конструктор
     *
     * @param header заголовок
     * @param inflater надуватель
     */
    public IngredientAdapter(View header, View footer, LayoutInflater inflater) {
        // This constructor always builds a read-only adapter.
        this.isEdit = false;
        this.inflater = inflater;

        // Both views are required because every layout of positions includes the header and footer
        // slots.
        if (header == null) {
            throw new IllegalArgumentException("header may not be null");
        }
        if (footer == null) {
            throw new IllegalArgumentException("footer may not be null");
        }

        this.header = header;
        this.footer = footer;
    }

    /**
     * Конструктор
     *
     * @param header заголовок
     * @param isEdit редактируемый ?
     */
    public IngredientAdapter(View header, View footer, boolean isEdit, LayoutInflater inflater) {
        this.isEdit = isEdit;
        this.inflater = inflater;

        if (header == null) {
            throw new IllegalArgumentException("header may not be null");
        }
        if (footer == null) {
            throw new IllegalArgumentException("footer may not be null");
        }

        this.header = header;
        this.footer = footer;
    }

    /**
     * Является ли позиция заголовком или подвалом
     *
     * @param position позиция
     * @return true для заголовка или подвала
     */
    public boolean isHeader(int position) {
        // Header and footer both count here. onBindViewHolder uses this to skip binding the two
        // ready-made views.
        int type = getItemViewType(position);
        return type == ITEM_VIEW_TYPE_HEADER || type == ITEM_VIEW_TYPE_ITEM_COMMENT;
    }

    /**
     * Занимает ли элемент всю ширину
     *
     * @param position позиция
     * @return true для полноразмерного элемента
     */
    public boolean isFullItem(int position) {
        int type = getItemViewType(position);
        // Returns false only for photo and add-photo cells.
        return type == ITEM_VIEW_TYPE_ITEM_COMMENT || type == ITEM_VIEW_TYPE_HEADER || type == ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public IngredientAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder holder;
        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER:
                // Header and footer holders wrap the single View instances given to the
                // constructor rather than inflated layouts.
                holder = new ViewHolder(header);
                break;
            case ITEM_VIEW_TYPE_ITEM_COMMENT:
                holder = new ViewHolder(footer);
                break;
            case ITEM_VIEW_TYPE_ITEM:
                // isEdit is final, so every ingredient holder of one adapter uses the same layout.
                int layout = isEdit ? R.layout.list_item_ingredient_edit : R.layout.list_item_ingredient;
                final View view = inflater.inflate(layout, viewGroup, false);
                holder = new ViewHolder(view);
                break;
            case ITEM_VIEW_TYPE_ITEM_IMAGE:
                final View viewImage = inflater.inflate(R.layout.list_item_photo, viewGroup, false);
                holder = new ViewHolder(viewImage);
                break;
            case ITEM_VIEW_TYPE_ITEM_IMAGE_ADD:
                final View viewAdd = inflater.inflate(R.layout.list_item_add_photo, viewGroup, false);
                holder = new ViewHolder(viewAdd);
                break;
            default:
                final View viewDef = inflater.inflate(R.layout.list_item_ingredient, viewGroup, false);
                holder = new ViewHolder(viewDef);
                break;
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
        if (!isHeader(position)) {

            final int type = getItemViewType(position);
            // Converts the adapter position into an index into entities or dataPhoto, depending on
            // the type.
            final int position_item = getPosition(position, type);

            switch (type) {
                case ITEM_VIEW_TYPE_ITEM: {
                    final IngredientEntity entity = entities.get(position_item);

                    viewHolder.title.setText(entity.getTitle());
                    viewHolder.count.setText(entity.getCountString());
                    // TASTE ingredients hide the amount, and every other type shows it.
                    if (entity.getType() != TypeIngredient.TASTE) {
                        viewHolder.count.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.count.setVisibility(View.GONE);
                    }
                    // The unit label comes from a plurals resource chosen for the amount after the
                    // int cast drops any fractional part.
                    viewHolder.type.setText(viewHolder.itemView.getContext().getResources().getQuantityText(entity.getType().getTitlePluralsRes(), (int) entity.getCount()));

                    // Click handlers are set only in edit mode, so read-only ingredient rows
                    // report no taps.
                    if (isEdit) {
                        viewHolder.group.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    // The listener gets the entity captured at bind time, not a
                                    // position.
                                    listener.onItemIngredientClick(entity);
                                }
                            }
                        });

                        viewHolder.group.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (listener != null) {
                                    listener.onItemLongIngredientClick(entity, v);
                                }
                                return true;
                            }
                        });
                    }

                    //Анимации
                    if (position_item > mLastPosition) {
                        for (Animator anim : getAnimators(viewHolder.itemView)) {
                            anim.setDuration(mDuration).start();
                        }
                        mLastPosition = position_item;
                    } else {
                        ViewHelper.clear(viewHolder.itemView);
                    }
                    break;
                }
                case ITEM_VIEW_TYPE_ITEM_IMAGE: {
                    final PhotoEntity entity = dataPhoto.get(position_item);
                    if (!TextUtils.isEmpty(entity.getWebLink())) {
                        ImageLoader.getInstance().displayImage(entity.getWebLinkThumbs(), viewHolder.icon);
                    } else if (!TextUtils.isEmpty(entity.getLocalLink())) {
                        ImageLoader.getInstance().displayImage("file://" + entity.getLocalLink(), viewHolder.icon);
                    }

                    viewHolder.group.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // position_item is the index in dataPhoto. For example, adapter
                                // position 6 with 3 ingredients gives 6 - 2 - 3 = 1.
                                listener.onItemPhotoClick(entity, position_item);
                            }
                        }
                    });

                    // Long press on a photo is wired only in edit mode.
                    if (isEdit) {
                        viewHolder.group.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (listener != null) {
                                    listener.onItemLongPhotoClick(entity, v, position_item);
                                }
                                return true;
                            }
                        });
                    }
                    break;
                }
                case ITEM_VIEW_TYPE_ITEM_IMAGE_ADD: {
                    // The add cell is counted only when editing, and its click is likewise set
                    // only then.
                    if (isEdit) {
                        viewHolder.group.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onItemPhotoAddClick();
                                }
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Starts as the footer type, and the branches below overwrite it.
        int type = ITEM_VIEW_TYPE_ITEM_COMMENT;
        if (position == 0) {
            type = ITEM_VIEW_TYPE_HEADER;
        } else if (entities != null) {
            // Positions 1 through entities.size() are ingredient rows, and the next position is
            // the footer.
            if (position > 0 && position < entities.size() + 1) {
                type = ITEM_VIEW_TYPE_ITEM;
            } else if (position == entities.size() + 1) {
                type = ITEM_VIEW_TYPE_ITEM_COMMENT;
            } else {
                // Photos start two places past the ingredients, after the header and footer. With
                // 3 ingredients, photo 0 sits at position 5, and anything past the last photo is
                // the add cell.
                int positionPhoto = position - 2 - entities.size();
                if (dataPhoto != null && positionPhoto >= 0 && dataPhoto.size() > positionPhoto) {
                    type = ITEM_VIEW_TYPE_ITEM_IMAGE;
                } else {
                    type = ITEM_VIEW_TYPE_ITEM_IMAGE_ADD;
                }
            }
        } else {
            // Without an ingredient list, the footer sits at 1 and photos start at 2.
            if (position == 1) {
                type = ITEM_VIEW_TYPE_ITEM_COMMENT;
            } else {
                int positionPhoto = position - 2;
                if (dataPhoto != null && positionPhoto >= 0 && dataPhoto.size() > positionPhoto) {
                    type = ITEM_VIEW_TYPE_ITEM_IMAGE;
                } else {
                    type = ITEM_VIEW_TYPE_ITEM_IMAGE_ADD;
                }
            }
        }
        return type;
    }

    private int getPosition(int position, int type) {
        // Header, footer and add-photo cells get index 0, which their bind paths do not use.
        int index = 0;
        if (type == ITEM_VIEW_TYPE_ITEM) {
            // Minus one for the header.
            index = position - 1;
        } else if (type == ITEM_VIEW_TYPE_ITEM_IMAGE) {
            if (entities != null) {
                // Uses the same offset as getItemViewType, so the two formulas must change
                // together.
                index = position - 2 - entities.size();
            } else {
                index = position - 2;
            }
        }
        return index;
    }

    /**
     * Установить данные для фото
     *
     * @param dataPhoto данные
     */
    public void setDataPhoto(ArrayList<PhotoEntity> dataPhoto) {
        // The list is kept by reference, so addEntity(PhotoEntity) and addEntityToDelete change
        // the caller's list.
        this.dataPhoto = dataPhoto;
        notifyDataSetChanged();
    }

    /**
     * Фото для удаления
     *
     * @return фото для удаления
     */
    public ArrayList<PhotoEntity> getDataPhotoToDelete() {
        // Null until addEntityToDelete has run while a photo list is present.
        return dataPhotoToDelete;
    }

    /**
     * Получить данные для фото
     *
     * @return данные фото
     */
    public ArrayList<PhotoEntity> getDataPhoto() {
        return dataPhoto;
    }

    @Override
    public int getItemCount() {
        int count;
        // Two fixed slots for the header and footer, plus one add-photo cell in edit mode only.
        // For example, 3 ingredients and no photos give 6 when editing and 5 otherwise.
        if (isEdit) {
            if (entities != null) {
                if (dataPhoto != null) {
                    count = 2 + entities.size() + dataPhoto.size() + 1;
                } else {
                    count = 2 + entities.size() + 1;
                }
            } else {
                if (dataPhoto != null) {
                    count = 2 + dataPhoto.size() + 1;
                } else {
                    count = 2 + 1;
                }
            }
        } else {
            if (entities != null) {
                if (dataPhoto != null) {
                    count = 2 + entities.size() + dataPhoto.size();
                } else {
                    count = 2 + entities.size();
                }
            } else {
                if (dataPhoto != null) {
                    count = 2 + dataPhoto.size();
                } else {
                    count = 2;
                }
            }
        }
        return count;
    }

    /**
     * Получить элемент
     *
     * @param postion позиция
     * @return элемент
     */
    public IngredientEntity getItem(int postion) {
        IngredientEntity item = null;
        // postion is an index into entities, not an adapter position. An index out of range or a
        // missing list gives null.
        if (entities != null && entities.size() > postion) {
            item = entities.get(postion);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        long id = -1;
        // Reads the ingredient at index position in entities, returning -1 when there is none or
        // it is null.
        if (entities != null && entities.size() > position && entities.get(position) != null) {
            id = entities.get(position).getId();
        }
        return id;
    }

    /**
     * Установить список
     *
     * @param entities список
     */
    public void setData(List<IngredientEntity> entities) {
        // Stored by reference, so addEntity and removeEntity modify this same list.
        this.entities = entities;
        notifyDataSetChanged();
    }

    /**
     * Добавить элемент
     *
     * @param entity элемент
     */
    public void addEntity(IngredientEntity entity) {
        // The list is created on the first add, so adding works before setData.
        if (entities == null) {
            entities = new ArrayList<IngredientEntity>();
        }
        entities.add(entity);
        notifyDataSetChanged();
    }

    /**
     * Добавить элемент фото
     *
     * @param entity элемент
     */
    public void addEntity(PhotoEntity entity) {
        if (dataPhoto == null) {
            dataPhoto = new ArrayList<PhotoEntity>();
        }
        dataPhoto.add(entity);
        notifyDataSetChanged();
    }

    /**
     * Убрать фото и пометить его для удаления
     *
     * @param entity элемент
     */
    public void addEntityToDelete(PhotoEntity entity) {
        // Nothing happens, not even a refresh, when there is no photo list.
        if (dataPhoto != null) {
            if (dataPhotoToDelete == null) {
                dataPhotoToDelete = new ArrayList<PhotoEntity>();
            }
            // The photo leaves the visible list whatever its id. Only a positive id also puts it
            // on the delete list, so photos without one are simply discarded.
            dataPhoto.remove(entity);
            if (entity.getId() > 0) {
                dataPhotoToDelete.add(entity);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Получить все элементы
     *
     * @return Элементы
     */
    public List<IngredientEntity> getItems() {
        return entities;
    }

    /**
     * Удалить элемент
     *
     * @param entity элемент
     */
    public void removeEntity(IngredientEntity entity) {
        if (entities != null) {
            // Removal matches by equals, and the refresh happens even when there is no list.
            entities.remove(entity);
        }
        notifyDataSetChanged();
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
         * Тип
         */
        TextView type;
        /**
         * Иконка
         */
        ImageView icon;
        /**
         * Группа
         */
        View group;

        /**
         * Конструктор
         *
         * @param itemView layout
         */
        public ViewHolder(View itemView) {
            super(itemView);
            // A lookup for an id the layout lacks leaves that field null. onBindViewHolder touches
            // only the fields of the view type being bound.
            title = (TextView) itemView.findViewById(R.id.item_title);
            type = (TextView) itemView.findViewById(R.id.item_type);
            count = (TextView) itemView.findViewById(R.id.item_count);
            group = itemView.findViewById(R.id.item_group);
            icon = (ImageView) itemView.findViewById(R.id.item_icon);

        }

    }

    /**
     * Стандартный слушатель
     */
    public interface OnItemClickListener {
        /**
         * Нажатие
         *
         * @param entity сущность
         */
        void onItemIngredientClick(IngredientEntity entity);

        /**
         * Долгое нажатие
         *
         * @param entity сущность
         */
        void onItemLongIngredientClick(IngredientEntity entity, View view);

        /**
         * Нажатие на фото
         *
         * @param entity сущность
         * @param position позиция
         */
        void onItemPhotoClick(PhotoEntity entity, int position);

        /**
         * Добавление фото
         */
        void onItemPhotoAddClick();

        /**
         * Долгое нажатие
         *
         * @param entity сущность
         * @param position позиция
         */
        void onItemLongPhotoClick(PhotoEntity entity, View view, int position);

    }

    /**
     * Анимация
     *
     * @param view объект
     * @return Animator[]
     */
    protected Animator[] getAnimators(View view) {
        // The same entry animation as GroupAdapter: a fade in from zero alpha and a scale from
        // half size, each run for mDuration ms.
        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", .5f, 1f);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", .5f, 1f);
        return new Animator[]{ObjectAnimator.ofFloat(view, "alpha", 0.f, 1f), scaleX, scaleY};
    }
}
