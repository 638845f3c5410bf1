/*
 * Loads the ingredients of one recipe from the cache content provider on a background thread and
 * turns each row into an IngredientEntity. onStartLoading hands back the last kept list and starts
 * a load only while finish is false. loadInBackground sets finish when it returns, and onForceLoad
 * and onReset clear it, so a started loader queries the provider once until it is forced or reset.
 * deliverResult keeps every result that arrives before a reset, even while stopped, so a later
 * start can redeliver it.
 */
package bz.kakaduapps.recipesmanager.core.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.TypeIngredient;

import java.util.ArrayList;
import java.util.List;

/**
 * Загрузчик ингредиентов рецепта
 */
public class IngredientLoader extends AsyncTaskLoader<List<IngredientEntity>> {
    /**
     * Идентификатор рецепта
     */
    private final long recipeId;

    /**
     * Результат загрузки
     */
    private List<IngredientEntity> result = null;

    /**
     * Признак окончания загрузки модели, пока он установлен повторная загрузка при старте не запускается
     */
    private boolean finish;

    public IngredientLoader(Context context, long recipeId) {
        super(context);
        this.recipeId = recipeId;
    }

    @Override
    public List<IngredientEntity> loadInBackground() {
        List<IngredientEntity> list = null;
        // Rows with to_delete set are left out, and rows come ordered by the sort column; recipeId
        // is bound as text, so recipe 15 becomes the argument "15".
        Cursor mCursor = getContext().getContentResolver().query(CacheContentProvider.URI_INGREDIENT, null, "recipe_id=? AND to_delete=0", new String[]{String.valueOf(recipeId)}, "sort");
        // A null or closed cursor leaves list null, so null is returned and delivered; a cursor
        // with no rows gives an empty list.
        if (mCursor != null && !mCursor.isClosed()) {
            list = new ArrayList<>();
            if (mCursor.moveToFirst()) {
                do {
                    // TypeIngredient.valueOf throws if value_type holds null or a name the enum
                    // lacks, and that exception leaves loadInBackground.
                    list.add(new IngredientEntity(TypeIngredient.valueOf(mCursor.getString(mCursor.getColumnIndex("value_type"))),
                            mCursor.getInt(mCursor.getColumnIndex("sort")),
                            mCursor.getFloat(mCursor.getColumnIndex("value_count")),
                            mCursor.getString(mCursor.getColumnIndex("title")),
                            mCursor.getString(mCursor.getColumnIndex("comment"))
                    ));
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        finish = true;
        return list;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (!finish) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<IngredientEntity> data) {
        if (!isReset()) {
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    protected void onForceLoad() {
        finish = false;
        super.onForceLoad();
    }

    @Override
    protected void onReset() {
        // The kept result is not cleared here, so after a reset the next start first redelivers
        // the old list and then loads again.
        finish = false;
        super.onReset();
    }
}
