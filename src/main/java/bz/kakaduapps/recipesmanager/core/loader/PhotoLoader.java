/*
 * Loads the photos of one recipe from the cache content provider on a background thread, building
 * each PhotoEntity straight from its cursor row. The lookup can match on the recipe's server id as
 * well as its local id. Start, delivery, force and reset handling keeps and reuses results the
 * same way as IngredientLoader.
 */
package bz.kakaduapps.recipesmanager.core.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;

import java.util.ArrayList;

public class PhotoLoader extends AsyncTaskLoader<ArrayList<PhotoEntity>> {
    /**
     * Результат загрузки
     */
    private ArrayList<PhotoEntity> result = null;

    /**
     * Идентификатор рецепта
     */
    private final long recipeId;

    /**
     * A value above zero adds the server-id match to the query; zero or below leaves only the
     * local id match.
     */
    private final long recipeServerId;

    /**
     * Признак окончания загрузки модели, пока он установлен повторная загрузка при старте не запускается
     */
    private boolean finish;

    public PhotoLoader(Context context, long recipeId, long serverId) {
        super(context);
        this.recipeId = recipeId;
        this.recipeServerId = serverId;
    }

    @Override
    public ArrayList<PhotoEntity> loadInBackground() {
        ArrayList<PhotoEntity> list = null;
        // The three arguments fill the placeholders in order: the server id twice, then the local
        // id. With server id 42 and local id 7, rows with recipe_server_id 42 or recipe_id 7
        // match; with server id 0 the CAST test is false and only recipe_id 7 matches.
        Cursor mCursor = getContext().getContentResolver().query(CacheContentProvider.URI_PHOTO, null,
                "((CAST(? AS INTEGER) > 0 AND recipe_server_id = ?) OR recipe_id=?) AND to_delete=0",
                new String[]{String.valueOf(recipeServerId), String.valueOf(recipeServerId), String.valueOf(recipeId)},
                "sort");
        if (mCursor != null && !mCursor.isClosed()) {
            list = new ArrayList<>();
            if (mCursor.moveToFirst()) {
                do {
                    list.add(new PhotoEntity(mCursor));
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
    public void deliverResult(ArrayList<PhotoEntity> data) {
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
        finish = false;
        super.onReset();
    }
}
