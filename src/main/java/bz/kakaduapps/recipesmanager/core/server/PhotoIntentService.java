/*
 * Runs photo work on the IntentService worker thread, one intent at a time. The recipe-id form of
 * startActionCopy queues a job that loads that recipe's photos not marked for deletion, in sort
 * order. Each local image that is not yet in the app's external images folder is copied there,
 * scaled through Utils, and the cached local_link is then pointed at the copy. handleActionSync
 * walks the photos flagged to_sync and uploads those without a server id through
 * HttpSenderV2.sendRequestPhoto. When the reply is a GroupResponse, it stores the returned server
 * id through the content provider and clears the to_delete and to_sync flags.
 */
package bz.kakaduapps.recipesmanager.core.server;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.response.GroupResponse;
import bz.kakaduapps.recipesmanager.core.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class PhotoIntentService extends IntentService {
    /**
     * Action names set by the starters and matched by the switch in onHandleIntent.
     */
    private static final String ACTION_COPY = "server.action.copy";
    private static final String ACTION_COPY_BY_RECIPE = "server.action.copy.recipes";
    private static final String ACTION_SYNC = "server.action.sync";
    private static final String ACTION_SYNC_BY_RECIPE = "server.action.sync.recipe";


    private static final String EXTRA_LINK = "EXTRA_LINK";
    private static final String EXTRA_PHOTOS = "EXTRA_PHOTOS";
    private static final String EXTRA_RECIPE_ID = "EXTRA_recipe_id";

    /**
     * Queues a copy job that carries the photos themselves as a Parcelable list extra.
     */
    public static void startActionCopy(Context context, ArrayList<PhotoEntity> photos) {
        Intent intent = new Intent(context, PhotoIntentService.class);
        intent.setAction(ACTION_COPY);
        intent.putParcelableArrayListExtra(EXTRA_PHOTOS, photos);
        context.startService(intent);
    }

    /**
     * Queues a copy job keyed only by recipe id; the worker reloads the photos from the cache
     * itself.
     */
    public static void startActionCopy(Context context, long recipeId) {
        Intent intent = new Intent(context, PhotoIntentService.class);
        intent.setAction(ACTION_COPY_BY_RECIPE);
        intent.putExtra(EXTRA_RECIPE_ID, recipeId);
        context.startService(intent);
    }

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public PhotoIntentService() {
        super("PhotoIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every intent built by the starters carries an action, and the String switch below needs
        // it to be non-null.
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_COPY:
                    ArrayList<PhotoEntity> photos = intent.getParcelableArrayListExtra(EXTRA_PHOTOS);
                    handleActionCopy(photos);
                    break;
                case ACTION_COPY_BY_RECIPE:
                    // A missing extra reads as 0, which handleActionCopy treats as no recipe and
                    // ignores.
                    handleActionCopy(intent.getLongExtra(EXTRA_RECIPE_ID, 0));
                    break;
                case ACTION_SYNC:
                    break;
                case ACTION_SYNC_BY_RECIPE:
                    break;
            }
        }
    }

    private void handleActionCopy(ArrayList<PhotoEntity> photos) {
    }

    private void handleActionCopy(long recipeId) {
        // Ids of 0 or below, including the default for a missing extra, do nothing.
        if (recipeId > 0) {
            ArrayList<PhotoEntity> photos = null;
            // Selects the recipe's photos that are not marked for deletion, ordered by the sort
            // column, with the id passed as a bound argument.
            Cursor cursor = getContentResolver().query(CacheContentProvider.URI_PHOTO, null, "recipe_id=? AND to_delete=0", new String[]{String.valueOf(recipeId)}, "sort");
            // photos stays null when the query returns no cursor, which skips the copy loop; an
            // empty result gives an empty list.
            if (cursor != null && !cursor.isClosed()) {
                photos = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        PhotoEntity photo = new PhotoEntity(cursor);
                        photos.add(photo);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            if (photos != null) {
                for (PhotoEntity photo : photos) {
                    // Copies only photos with no web link and a non-empty local path outside the
                    // app's images folder, so a photo already copied there is skipped on later
                    // runs.
                    if (TextUtils.isEmpty(photo.getWebLink()) && !TextUtils.isEmpty(photo.getLocalLink()) && !photo.getLocalLink().contains(getPackageName() + "/images")) {
                        File in = new File(photo.getLocalLink());
                        // The target is <external storage>/Android/data/<package>/images/<source
                        // file name>.
                        File out = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data" + File.separator + getPackageName() + File.separator + "images" + File.separator + in.getName());
                        try {
                            // copyJPG reports failure by returning an Exception instead of
                            // throwing; anything it does throw is printed by the catch below.
                            Exception er = Utils.copyJPG(in, out, Utils.getScale(in, 2000), 2000);
                            if (er == null) {
                                ContentValues cv = new ContentValues();
                                cv.put("local_link", out.getAbsolutePath());
                                // Updates only this photo's row by _id, so later reads use the
                                // copied file.
                                getContentResolver().update(CacheContentProvider.URI_PHOTO, cv, "_id = ?", new String[]{String.valueOf(photo.getId())});
                            }
                        } catch (Exception er) {
                            er.printStackTrace();
                        }
                    }
                }

            }
        }
    }


    /**
     * Does nothing without a stored user token, because uploads send it as the Login-token header.
     */
    private void handleActionSync() {
        String token = SpHelper.getUserToken(this);
        if (!TextUtils.isEmpty(token)) {
            ArrayList<PhotoEntity> photos = null;
            // Loads every photo with a positive to_sync flag, in sort order, across all recipes.
            Cursor cursor = getContentResolver().query(CacheContentProvider.URI_PHOTO, null, "to_sync>0", null, "sort");
            if (cursor != null && !cursor.isClosed()) {
                photos = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        PhotoEntity photo = new PhotoEntity(cursor);
                        photos.add(photo);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }


            if (photos != null) {
                for (PhotoEntity photo : photos) {
                    // Photos marked for deletion are skipped.
                    if (!photo.isToDelete()) {
                        Response r = null;
                        // Only photos never uploaded, with a server id of 0 or less, are sent; for
                        // the rest r stays null and nothing is written.
                        if (photo.getServerId() <= 0)
                            r = HttpSenderV2.sendRequestPhoto(photo, "https://recipes.example/pupload", token);

                        // The cache is written only when the answer is a GroupResponse holding a
                        // non-null group entity; a failed call or an error reply leaves the row
                        // flagged for a later run.
                        if (r != null && r.getAnswer() != null && r.getAnswer() instanceof GroupResponse) {
                            GroupResponse entity = ((GroupResponse) r.getAnswer());
                            if (entity.getGroupEntities() != null) {
                                long id = entity.getGroupEntities().getServerId();
                                ContentValues cv = new ContentValues();
                                cv.put("server_id", id);
                                cv.put("to_delete", 0);
                                cv.put("to_sync", 0);
                                // Matches the row whose _id equals the photo's id, with the clause
                                // built by string concatenation rather than a bound argument.
                                getContentResolver().update(CacheContentProvider.URI_GROUP, cv, "_id = " + photo.getId(), null);
                            }
                        }

                    }
                }

            }
        }
    }

}
