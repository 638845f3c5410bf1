/*
 * Exposes the local recipe database as a ContentProvider over four tables (groups, recipes,
 * ingredients and photos), reached through the URI_* constants. A static UriMatcher maps each URI
 * to a KEY_* code, and query, insert, delete and update switch on that code to pick the table; a
 * URI a method does not handle throws IllegalArgumentException. Inserts go through insertItem,
 * which merges rows from the server by server_id and time_update and flags local rows for sync.
 * The sync URIs are query-only views that join each row to its parent so the parent's server_id is
 * returned, and applyBatch runs a list of operations in one database transaction.
 */
package bz.kakaduapps.recipesmanager.core.cache;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;

public class CacheContentProvider extends ContentProvider implements CacheProvider {

    /**
     * Set in onCreate from the DataBaseHelper singleton; every operation reaches the database
     * through it, so onCreate must have run first.
     */
    private DataBaseHelper helper;

    public static final int KEY_GROUP = 11;
    public static final int KEY_GROUP_ID = 12;

    public static final int KEY_RECIPE = 31;
    public static final int KEY_RECIPE_ID = 32;
    public static final int KEY_RECIPE_SYNC = 33;

    public static final int KEY_INGREDIENT = 41;
    public static final int KEY_INGREDIENT_ID = 42;
    public static final int KEY_INGREDIENT_SYNC = 43;

    public static final int KEY_PHOTO = 51;
    public static final int KEY_PHOTO_SYNC = 52;

    /**
     * Collection URIs, the only ones accepted by insert, update and delete.
     */
    public static final Uri URI_GROUP = Uri.parse("content://" + CacheProvider.AUTHORITY + "/T_group");
    public static final Uri URI_RECIPE = Uri.parse("content://" + CacheProvider.AUTHORITY + "/T_recipe");
    public static final Uri URI_INGREDIENT = Uri.parse("content://" + CacheProvider.AUTHORITY + "/T_ingredient");
    public static final Uri URI_PHOTO = Uri.parse("content://" + CacheProvider.AUTHORITY + "/T_photo");

    /**
     * Read-only join views: only query matches them, and insert, update or delete with these
     * throws IllegalArgumentException.
     */
    public static final Uri URI_PHOTO_SYNC = Uri.parse("content://" + CacheProvider.AUTHORITY + "/T_photo/sync");
    public static final Uri URI_RECIPE_SYNC = Uri.parse("content://" + CacheProvider.AUTHORITY + "/T_recipe/sync");
    public static final Uri URI_INGREDIENT_SYNC = Uri.parse("content://" + CacheProvider.AUTHORITY + "/T_ingredient/sync");

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // правило для получения всех объектов подкатегории
        uriMatcher.addURI(AUTHORITY, "T_group", KEY_GROUP);

        // правило для получения конкретного объекта подкатегории по id
        uriMatcher.addURI(AUTHORITY, "T_group/#", KEY_GROUP_ID);

        uriMatcher.addURI(AUTHORITY, "T_recipe", KEY_RECIPE);
        uriMatcher.addURI(AUTHORITY, "T_recipe/sync", KEY_RECIPE_SYNC);
        // The # wildcard matches only digits, so ".../T_recipe/sync" never falls under the by-id
        // rule; photos have no by-id rule at all.
        uriMatcher.addURI(AUTHORITY, "T_recipe/#", KEY_RECIPE_ID);

        uriMatcher.addURI(AUTHORITY, "T_ingredient", KEY_INGREDIENT);
        uriMatcher.addURI(AUTHORITY, "T_ingredient/sync", KEY_INGREDIENT_SYNC);
        uriMatcher.addURI(AUTHORITY, "T_ingredient/#", KEY_INGREDIENT_ID);

        uriMatcher.addURI(AUTHORITY, "T_photo", KEY_PHOTO);
        uriMatcher.addURI(AUTHORITY, "T_photo/sync", KEY_PHOTO_SYNC);
    }

    @Override
    public boolean onCreate() {
        // Opens the database when the provider is created; returning true tells the platform the
        // provider loaded.
        helper = DataBaseHelper.getInstance();
        helper.open(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // проверяем Uri
        String groupBy = null;
        Cursor cursor = null;
        String tableName = "";
        switch (uriMatcher.match(uri)) {
            case KEY_GROUP:
                // все записи
                groupBy = null;
                tableName = "T_group";
                break;
            case KEY_GROUP_ID:
                // по ID
                tableName = "T_group";
                groupBy = null;
                // добавляем ID к условию выборки
                selection = Columns.BaseRmColumn._ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};

                break;
            case KEY_RECIPE_ID:
                tableName = "T_recipe";
                groupBy = null;
                selection = Columns.BaseRmColumn._ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case KEY_RECIPE:
                tableName = "T_recipe";
                groupBy = null;
                break;
            case KEY_RECIPE_SYNC:
                // Inner join to the parent group: each recipe row comes back with the group's
                // server_id under group_id instead of the local key, and recipes with no matching
                // group are left out. The caller's projection is replaced.
                tableName = " t_recipe as r inner join t_group as g on r." + Columns.Group.Recipe.GROUP_ID + " = g." + Columns.BaseRmColumn._ID;
                groupBy = null;
                projection = new String[]{"r." + Columns.BaseRmColumn._ID + " as _id",
                        " r.server_id as server_id",
                        " r.time_update as time_update",
                        " r.comment as comment",
                        "r.date as date",
                        " r.to_delete as to_delete",
                        " r.to_sync as to_sync",
                        " r.time_cooking as time_cooking",
                        " r.title as title",
                        " g.server_id as group_id"};
                break;
            case KEY_INGREDIENT:
                tableName = "T_ingredient";
                break;
            case KEY_INGREDIENT_ID:
                tableName = "T_ingredient";
                groupBy = null;
                selection = Columns.BaseRmColumn._ID + " = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case KEY_INGREDIENT_SYNC:
                // Same pattern for ingredients: recipe_id holds the parent recipe's server_id, and
                // ingredients whose recipe row is missing are not returned.
                tableName = "t_ingredient as i  inner join t_recipe as r on r." + Columns.BaseRmColumn._ID + " = i." + Columns.Group.Recipe.Ingredient.RECIPE_ID;
                groupBy = null;
                projection = new String[]{"i." + Columns.BaseRmColumn._ID + " as _id",
                        " i.server_id as server_id",
                        " i.value_count as value_count",
                        " i.value_type as value_type",
                        " i.comment as comment",
                        " i.sort as sort",
                        " i.to_delete as to_delete",
                        " i.time_update as time_update",
                        " i.title as title",
                        " i.to_sync as to_sync",
                        " r.server_id as recipe_id "};
                break;
            case KEY_PHOTO:
                tableName = "T_photo";
                break;
            case KEY_PHOTO_SYNC:
                // Same pattern for photos, with recipe_id holding the parent recipe's server_id.
                tableName = "T_photo as p  inner join t_recipe as r on r." + Columns.BaseRmColumn._ID + " = p." + Columns.Group.Recipe.Photo.RECIPE_ID;
                groupBy = null;
                projection = new String[]{"p." + Columns.BaseRmColumn._ID + " as _id",
                        " p.server_id as server_id",
                        " p.local_link as local_link",
                        " p.web_name as web_name",
                        " p.sort as sort",
                        " p.to_delete as to_delete",
                        " p.time_update as time_update",
                        " p.title as title",
                        " p.to_sync as to_sync",
                        " r.server_id as recipe_id "};
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        if (tableName != null) {
            cursor = helper.getmDB().query(tableName, projection, selection, selectionArgs, groupBy, null, sortOrder);
            if (cursor != null) {
                // Registers the cursor for change notifications on the requested URI, so observers
                // of that URI can reload it.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        Uri resultUri = null;
        String table = null;
        boolean insert = false;
        long id;
        // проверяем Uri
        switch (uriMatcher.match(uri)) {
            case KEY_GROUP:
                resultUri = insertItem(uri, contentValues, "T_group");
                break;
            case KEY_RECIPE:
                resultUri = insertItem(uri, contentValues, "T_recipe");
                break;
            case KEY_INGREDIENT:
                resultUri = insertItem(uri, contentValues, "T_ingredient");
                return resultUri;
            case KEY_PHOTO:
                resultUri = insertItem(uri, contentValues, "T_photo");
                return resultUri;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        if (insert) {
            id = helper.getmDB().insert(table, null, contentValues);

        } else{
            id = -1;
        }

        if (id > 0)
            resultUri = Uri.withAppendedPath(uri, String.valueOf(id));

        return resultUri;
    }

    // Rows coming from the server are matched by server_id and only overwritten by a newer time_update;
    // local rows are inserted and marked for sync.
    private Uri insertItem(Uri uri, ContentValues contentValues, String tableName) {
        long id;
        if (contentValues != null) {
            long serverId;
            try {
                // getAsLong returns null when server_id is absent, and unboxing that null throws;
                // the catch turns a missing server_id into -1 so the row counts as local.
                serverId = contentValues.getAsLong(Columns.BaseRmColumn.SERVER_ID);
            } catch (NullPointerException e) {
                serverId = -1;
            }
            // Rows with a positive server_id come from the server and are merged; zero, negative
            // or missing ids are stored as new local rows.
            if (serverId > 0) {
                if ("T_ingredient".equals(tableName) || "T_photo".equals(tableName)) {
                    try {
                        // A server child row whose local recipe_id is 0 is skipped and reported as
                        // .../0 without touching the table; 0 is also the id a recipe merge
                        // reports when its server copy is older, as below. A missing recipe_id
                        // throws inside this try and the row goes on to the merge.
                        if(contentValues.getAsLong(Columns.Group.Recipe.Ingredient.RECIPE_ID )==0){
                            return Uri.withAppendedPath(uri, String.valueOf(0));
                        }
                    }catch (Exception e){

                    }
                }

                // Server rows are stored as already synced and not deleted.
                contentValues.put(Columns.BaseRmColumn.TO_DELETE, 0);
                contentValues.put(Columns.BaseRmColumn.TO_SYNC, 0);
                // Looks up at most one existing row with the same server_id.
                Cursor cursor = helper.getmDB().query(tableName, null, Columns.BaseRmColumn.SERVER_ID + " =?", new String[]{String.valueOf(serverId)}, null, null, null, "1");
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex(Columns.BaseRmColumn._ID));
                    long time_update = cursor.getLong(cursor.getColumnIndex(Columns.BaseRmColumn.TIME_UPDATE));
                    // Server rows must carry time_update; without it the unboxing throws
                    // NullPointerException.
                    long time_update_new = contentValues.getAsLong(Columns.BaseRmColumn.TIME_UPDATE);
                    // Equal times overwrite too: with a stored 500, an incoming 500 updates the
                    // row and an incoming 499 keeps the stored row.
                    if (time_update_new >= time_update) {
                        helper.getmDB().update(tableName, contentValues, Columns.BaseRmColumn.SERVER_ID + " =?", new String[]{String.valueOf(serverId)});
                        if (tableName.equals("T_recipe")) {
                            // After a recipe is overwritten, its local ingredients and photos are
                            // deleted by the local id, so the recipe keeps no children until they
                            // are inserted again.
                            helper.getmDB().delete("T_ingredient", Columns.Group.Recipe.Ingredient.RECIPE_ID + "=?", new String[]{String.valueOf(id)});
                            helper.getmDB().delete("T_photo", Columns.Group.Recipe.Photo.RECIPE_ID + "=?", new String[]{String.valueOf(id)});
                        }
                    }else{
                        if(tableName.equals("T_recipe")) {
                            // A stale recipe reports id 0, so its URI ends in /0; stale
                            // ingredients and photos report the id of the row that was kept.
                            id = 0;
                        }
                    }
                } else {
                    id = helper.getmDB().insert(tableName, null, contentValues);
                }
                cursor.close();
            } else {
                // Local rows are flagged for upload and not deleted, overriding any to_sync or
                // to_delete the caller passed.
                contentValues.put(Columns.BaseRmColumn.TO_SYNC, 1);
                contentValues.put(Columns.BaseRmColumn.TO_DELETE, 0);
                id = helper.getmDB().insert(tableName, null, contentValues);
            }
            // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI; the 0 from
            // the stale-recipe case still yields a URI.
            if (id >= 0) {
                return Uri.withAppendedPath(uri, String.valueOf(id));
            } else return null;
        } else
            return null;

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // проверяем Uri
        int count = 0;
        String table = "";

        // Only collection URIs are accepted; the caller's selection picks the rows, and a null
        // selection deletes every row in the table.
        switch (uriMatcher.match(uri)) {
            case KEY_GROUP:
                table = "T_group";
                break;
            case KEY_RECIPE:
                table = "T_recipe";
                break;
            case KEY_INGREDIENT:
                table = "T_ingredient";
                break;
            case KEY_PHOTO:
                table = "T_photo";
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        if (table != null) {
            // Returns the number of rows deleted, 0 when nothing matched.
            count = helper.getmDB().delete(table, selection, selectionArgs);
        }

        return count;

    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // проверяем Uri
        int count = 0;
        String table = "";

        // As in delete, only collection URIs work and the selection picks the rows; by-id and sync
        // URIs throw.
        switch (uriMatcher.match(uri)) {
            case KEY_GROUP:
                table = "T_group";
                break;
            case KEY_RECIPE:
                table = "T_recipe";
                break;
            case KEY_INGREDIENT:
                table = "T_ingredient";
                break;
            case KEY_PHOTO:
                table = "T_photo";
                break;
            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        if (table != null) {
            count = helper.getmDB().update(table, contentValues, selection, selectionArgs);
        }

        return count;

    }


    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        ContentProviderResult[] results = null;
        try {
            // super.applyBatch applies each operation through this provider's insert, update and
            // delete, so all of them share this one transaction.
            helper.getmDB().beginTransaction();
            results = super.applyBatch(operations);
            helper.getmDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is rethrown as OperationApplicationException; because
            // setTransactionSuccessful was not reached, endTransaction in finally rolls back every
            // operation of the batch.
            throw new OperationApplicationException(e);
        } finally {
            helper.getmDB().endTransaction();
        }
        return results;
    }


}
