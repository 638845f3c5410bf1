/*
 * Runs two queued actions on the IntentService worker thread, one at a time: logout, which posts
 * the token to the logout endpoint, and sync. A sync first pulls server deletions and the groups,
 * recipes and ingredients changed since an hour before the last sync into the cache content
 * provider, fetching each downloaded recipe's photo list on the way. It then pushes cached groups,
 * recipes and photos flagged to_sync to the server, saves the sync time and notifies observers.
 * The static starters only build intents. The static progressDialog links startActionInitSync to
 * the finally block that ends each sync.
 */
package bz.kakaduapps.recipesmanager.core.server;

import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.cache.CacheProvider;
import bz.kakaduapps.recipesmanager.core.entity.GroupEntity;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntitySmall;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.entity.request.SyncRequest;
import bz.kakaduapps.recipesmanager.core.entity.response.DeleteResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.GroupResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.GroupsResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.MainResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.PhotoResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.RecipeResponse;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;

import java.util.ArrayList;
import java.util.List;

public class SyncIntentService extends IntentService {
    /**
     * Action strings that onHandleIntent switches on; each starter sets exactly one of them.
     */
    private static final String ACTION_SYNC = "bz.kakaduapps.recipesmanager.core.server.action.sync";
    private static final String ACTION_LOGOUT = "bz.kakaduapps.recipesmanager.core.server.action.logout";

    private static final String PARAM_TOKEN = "param_token";
    private static final String PARAM_UPLOAD = "param_upload";

    /**
     * Static, so the dialog opened by startActionInitSync can be dismissed later by the service. A
     * second init call dismisses the first dialog before it replaces the reference.
     */
    private static ProgressDialog progressDialog;


    /**
     * IntentService uses the name given here for its worker thread.
     */
    public SyncIntentService() {
        super("SyncIntentService");
    }

    /**
     * Queues a synchronisation with the server.
     */
    public static void startActionSync(Context context) {
        Intent intent = new Intent(context, SyncIntentService.class);
        intent.setAction(ACTION_SYNC);
        // Same effect as calling startActionSync(context, false).
        intent.putExtra(PARAM_UPLOAD, false);
        context.startService(intent);
    }

    /**
     * Shows a progress dialog and queues a synchronisation with the server;
     * the dialog is dismissed when the synchronisation ends.
     */
    public static void startActionInitSync(Context context) {

        // The dialog is shown before the intent is queued. It stays up until handleActionSync
        // reaches its end, whatever the outcome; one still open from an earlier call is closed.
        if (progressDialog != null) progressDialog.dismiss();
        // The last argument makes the dialog non-cancelable, so only the finally block of
        // handleActionSync closes it. The context must be able to show a dialog, such as an
        // Activity.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.progress_waiting), context.getString(R.string.progress_sync), false);

        Intent intent = new Intent(context, SyncIntentService.class);
        intent.setAction(ACTION_SYNC);
        intent.putExtra(PARAM_UPLOAD, false);
        context.startService(intent);
    }

    /**
     * Queues a synchronisation with the server.
     */
    public static void startActionSync(Context context, boolean uploadForce) {
        Intent intent = new Intent(context, SyncIntentService.class);
        intent.setAction(ACTION_SYNC);
        // Travels as a boolean extra; onHandleIntent reads it back with false as the default.
        intent.putExtra(PARAM_UPLOAD, uploadForce);
        context.startService(intent);
    }

    /**
     * Queues a logout request for the given token.
     */
    public static void startActionLogout(Context context, String token) {
        Intent intent = new Intent(context, SyncIntentService.class);
        intent.setAction(ACTION_LOGOUT);
        // The token is passed in the intent rather than read from SpHelper, so it is the caller's
        // value that gets logged out.
        intent.putExtra(PARAM_TOKEN, token);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            // A switch on a String needs a non-null action; every starter sets one. Any other
            // action matches no case and is ignored.
            switch (action) {
                case ACTION_LOGOUT:
                    final String token = intent.getStringExtra(PARAM_TOKEN);
                    handleActionLogout(token);
                    break;
                case ACTION_SYNC:
                    final boolean uploadForce = intent.getBooleanExtra(PARAM_UPLOAD, false);
                    handleActionSync(uploadForce);
                    break;
            }
        }
    }

    private void handleActionLogout(String token) {
        // A null or empty token sends nothing.
        if (!TextUtils.isEmpty(token)) {

            // No body entity is sent. The answer is read as MainResponse, but the returned
            // Response is discarded.
            HttpSenderV2.sendRequest(new Request(RequestType.POST, MainResponse.class, null, Request.REQUEST_LOGOUT, token));
        }
    }

    private void handleActionSync(boolean uploadForce) {
        try {
            // Milliseconds since the epoch, as written at the end of a completed sync by
            // saveLastTimeUpdate with System.currentTimeMillis().
            long time = SpHelper.getLastTimeUpdate(getContext());

            // Throttle: a sync requested within 5000 ms of the last completed one does nothing,
            // although the dialog is still dismissed in the finally block.
            if (System.currentTimeMillis() - time < 5000) {
                return;
            }


            String token = SpHelper.getUserToken(getContext());
            // The download window starts one hour (3,600,000 ms) before the last sync. For
            // example, a stored time of 10,000,000 sends 6,400,000 as the time in both
            // SyncRequests below.
            time = time - 1000 * 60 * 60;
            // Without a token, no server call is made and the sync time is not saved.
            if (!TextUtils.isEmpty(token)) {
                // The check-update answer is read as DeleteResponse, which carries the server ids
                // of groups and recipes deleted since the window start.
                Request request = new Request(RequestType.POST, DeleteResponse.class, new SyncRequest(time), Request.REQUEST_CHECK_UPDATE, token);
                Response response = HttpSenderV2.sendRequest(request);

                // If the answer is missing or of another class, deletions are skipped but the rest
                // of the sync still runs.
                if (response != null && response.getAnswer() != null && (response.getAnswer() instanceof DeleteResponse)) {


                    DeleteResponse deleteResponse = (DeleteResponse) response.getAnswer();

                    if (deleteResponse.getIds() != null) {
                        if (deleteResponse.getIds().getGroupIds() != null) {

                            for (long id : deleteResponse.getIds().getGroupIds()) {
                                // Cached rows are matched by server_id, not the local _id, with
                                // one delete call per id.
                                getContentResolver().delete(CacheContentProvider.URI_GROUP, "server_id =?", new String[]{String.valueOf(id)});
                            }
                        }

                        if (deleteResponse.getIds().getRecipeIds() != null) {

                            for (long id : deleteResponse.getIds().getRecipeIds()) {
                                getContentResolver().delete(CacheContentProvider.URI_RECIPE, "server_id =?", new String[]{String.valueOf(id)});
                            }
                        }
                    }
                }

                // Asks for the groups changed in the same window, together with their recipes and
                // ingredients.
                Request groupsRequest = new Request(RequestType.POST, GroupsResponse.class, new SyncRequest(time), Request.REQUEST_GROUPS, token);
                // This response is used without a null check. A null would throw
                // NullPointerException, which ends the sync in the outer catch without saving the
                // sync time.
                response = HttpSenderV2.sendRequest(groupsRequest);

                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                if (response.getAnswer() != null && (response.getAnswer() instanceof GroupsResponse)) {

                    GroupsResponse groupsResponse = (GroupsResponse) response.getAnswer();
                    try {

                        // Counts the operations added so far, so count - 1 is always the index of
                        // the insert just added. Example: group A with recipe R holding two
                        // ingredients, then group B. A is at 0, R at 1 referencing 0, the
                        // ingredients at 2 and 3 referencing 1, and B at 4.
                        int count = 0;

                        if (groupsResponse.getGroupEntities() != null) {
                            // One ContentValues is reused and cleared before each row, so no
                            // column from the previous row is carried into the next one.
                            ContentValues values = new ContentValues();

                            for (GroupEntity group : groupsResponse.getGroupEntities()) {

                                values.clear();
                                values.put("title", group.getTitle());
                                values.put("time_update", group.getTimeUpdate());
                                values.put("server_id", group.getServerId());
                                operations.add(ContentProviderOperation.newInsert(CacheContentProvider.URI_GROUP).withValues(values).build());

                                count++;

                                if (group.getRecipes() != null) {
                                    // index of the group insert, referenced by all its recipes
                                    int groupIndex = count - 1;

                                    for (RecipeEntity recipe : group.getRecipes()) {

                                        values.clear();
                                        values.put("server_id", recipe.getServerId());
                                        values.put("time_update", recipe.getTimeUpdate());
                                        values.put("time_cooking", recipe.getTime());
                                        values.put("title", recipe.getTitle());
                                        values.put("comment", recipe.getComment());

                                        operations.add(ContentProviderOperation.newInsert(CacheContentProvider.URI_RECIPE)
                                                .withValues(values).withValueBackReference("group_id", groupIndex).build());

                                        count++;


                                        if (recipe.getIngredientEntities() != null) {
                                            // index of the recipe insert, referenced by all its ingredients
                                            int recipeIndex = count - 1;

                                            for (IngredientEntity ingredient : recipe.getIngredientEntities()) {

                                                values.clear();
                                                values.put("comment", ingredient.getComment());
                                                values.put("time_update", ingredient.getTimeUpdate());
                                                // Stores the enum constant's name as text.
                                                values.put("value_type", ingredient.getType().name());
                                                values.put("server_id", ingredient.getServerId());
                                                values.put("title", ingredient.getTitle());
                                                values.put("value_count", ingredient.getCount());
                                                values.put("sort", ingredient.getSort());

                                                operations.add(ContentProviderOperation.newInsert(CacheContentProvider.URI_INGREDIENT)
                                                        .withValues(values).withValueBackReference("recipe_id", recipeIndex).build());

                                                count++;


                                            }
                                        }

                                        // Runs a network call and direct photo writes while the
                                        // batch is still being built, so photos are cached before
                                        // their recipe rows are inserted. They are keyed by the
                                        // recipe's server id.
                                        getPhotoForRecipe(recipe.getServerId(), token);
                                    }
                                }
                            }
                        }

                        // All group, recipe and ingredient inserts are applied as one batch on the
                        // cache authority. A failing batch ends the sync before the sync time is
                        // saved, so the next sync asks for the same window again.
                        getContext().getContentResolver().applyBatch(CacheProvider.AUTHORITY, operations);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // Both batch failures are rethrown as RuntimeException. The outer catch
                        // swallows it, so the upload steps and saving the sync time are skipped.
                        throw new RuntimeException(e);
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }


                ArrayList<GroupEntity> groups = new ArrayList<>();
                ArrayList<RecipeEntity> resipes = new ArrayList<>();

                // All flagged groups are copied into memory and the cursor is closed before any
                // network call is made.
                Cursor cursorGroup = getContext().getContentResolver().query(CacheContentProvider.URI_GROUP, null, "to_sync > ?", new String[]{String.valueOf(0)}, null);
                if (cursorGroup != null) {
                    if (cursorGroup.moveToFirst()) {
                        do {
                            groups.add(new GroupEntity(cursorGroup));

                        } while (cursorGroup.moveToNext());

                    }
                    cursorGroup.close();

                }

                for (GroupEntity entity : groups) {
                    String url;
                    Response r;
                    // A flagged delete removes the local row only when the server answers status
                    // 1. Otherwise the row keeps its flags and is sent again on the next sync.
                    if (entity.isToDelete()) {
                        url = Request.REQUEST_GROUP_DELETE;
                        r = HttpSenderV2.sendRequest(new Request(RequestType.POST, MainResponse.class, entity, url, token));
                        if (r.getAnswer() != null && r.getAnswer().status == 1) {
                            // Matches by local _id. The id is a long, so concatenating it into the
                            // selection yields a plain number.
                            getContext().getContentResolver().delete(CacheContentProvider.URI_GROUP, "_id = " + entity.getId(), null);
                            System.out.println(entity.getId());
                        }
                    } else {
                        // A server id above zero means the server already knows the group, so it
                        // is updated; otherwise it is created. Both calls expect a GroupResponse.
                        if (entity.getServerId() > 0) {
                            url = Request.REQUEST_GROUP_UPDATE;
                            r = HttpSenderV2.sendRequest(new Request(RequestType.POST, GroupResponse.class, entity, url, token));
                        } else {
                            url = Request.REQUEST_GROUP_CREATE;
                            r = HttpSenderV2.sendRequest(new Request(RequestType.POST, GroupResponse.class, entity, url, token));
                        }

                        // On success, the server id from the answer is stored and both flags are
                        // cleared. For a newly created group, this links the local row to its
                        // server id. Any other answer leaves the flags set for the next sync.
                        if (r.getAnswer() != null && (r.getAnswer() instanceof GroupResponse)) {
                            GroupResponse groupResponse = (GroupResponse) r.getAnswer();
                            if (groupResponse.getGroupEntities() != null) {
                                long id = groupResponse.getGroupEntities().getServerId();

                                ContentValues values = new ContentValues();
                                values.put("server_id", id);
                                values.put("to_delete", 0);
                                values.put("to_sync", 0);

                                getContext().getContentResolver().update(CacheContentProvider.URI_GROUP, values, "_id = " + entity.getId(), null);
                                System.out.println(entity.getId());

                            }
                        }
                    }

                }

                // Recipes are pushed after groups, so a group created above already has its server
                // id stored when the recipe rows are read. The r. prefix refers to the recipe
                // table in this URI's query.
                Cursor cursor = getContext().getContentResolver().query(CacheContentProvider.URI_RECIPE_SYNC, null, "r.to_sync > ?", new String[]{String.valueOf(0)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            resipes.add(new RecipeEntity(cursor));

                        } while (cursor.moveToNext());

                    }
                    cursor.close();

                }

                for (RecipeEntity entity : resipes) {
                    String url;
                    Response r;
                    if (entity.isToDelete()) {
                        url = Request.REQUEST_RECIPE_DELETE;
                        r = HttpSenderV2.sendRequest(new Request(RequestType.POST, MainResponse.class, entity, url, token));
                        if (r.getAnswer() != null && r.getAnswer().status == 1) {
                            getContext().getContentResolver().delete(CacheContentProvider.URI_RECIPE, "_id = " + entity.getId(), null);
                        }
                    } else {
                        // Ingredients are loaded from the cache by the local recipe id so that
                        // they are sent together with the recipe.
                        entity.setIngredientEntities(getIngredient(entity.getId()));

                        if (entity.getServerId() > 0) {
                            url = Request.REQUEST_RECIPE_UPDATE;
                            // An update expects MainResponse, so its success is handled by the
                            // MainResponse branch below, which clears the flags only. A create
                            // expects RecipeResponse, whose branch also stores the new server id.
                            r = HttpSenderV2.sendRequest(new Request(RequestType.POST, MainResponse.class, entity, url, token));
                        } else {
                            url = Request.REQUEST_RECIPE_CREATE;
                            r = HttpSenderV2.sendRequest(new Request(RequestType.POST, RecipeResponse.class, entity, url, token));
                        }

                        if (r.getAnswer() != null && (r.getAnswer() instanceof RecipeResponse)) {
                            RecipeResponse recipeResponse = (RecipeResponse) r.getAnswer();
                            if (recipeResponse.getRecipeEntity() != null) {
                                long id = recipeResponse.getRecipeEntity().getServerId();

                                ContentValues values = new ContentValues();
                                values.put("server_id", id);
                                values.put("to_delete", 0);
                                values.put("to_sync", 0);

                                getContext().getContentResolver().update(CacheContentProvider.URI_RECIPE, values, "_id = " + entity.getId(), null);

                            }

                        } else if (r.getAnswer() != null && (r.getAnswer() instanceof MainResponse)) {

                            ContentValues values = new ContentValues();

                            values.put("to_delete", 0);
                            values.put("to_sync", 0);

                            getContext().getContentResolver().update(CacheContentProvider.URI_RECIPE, values, "_id = " + entity.getId(), null);

                        }
                    }


                }

                // Photos are pushed last, after recipe creates have stored their server ids.
                syncPhotos();

                // Reached only if nothing above threw. This is the value both the 5000 ms throttle
                // and the next download window read.
                SpHelper.saveLastTimeUpdate(getContext(), System.currentTimeMillis());

                // Tells observers of these three cache URIs to reload.
                getContentResolver().notifyChange(CacheContentProvider.URI_GROUP, null);
                getContentResolver().notifyChange(CacheContentProvider.URI_RECIPE, null);
                getContentResolver().notifyChange(CacheContentProvider.URI_INGREDIENT, null);
            }
        } catch (Exception e) {
        } finally {
            // The finally block also runs after the throttle's early return. Nulling the field
            // lets the next init sync show a fresh dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * The service is itself a Context.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Returns the cached ingredients for a local recipe id. The list is empty when none match or
     * the query returns null.
     */
    private List<IngredientEntity> getIngredient(long recipeId) {

        List<IngredientEntity> ingredients = new ArrayList<>();

        Cursor cursor = getContext().getContentResolver().query(CacheContentProvider.URI_INGREDIENT, null, "recipe_id =?", new String[]{String.valueOf(recipeId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ingredients.add(new IngredientEntity(cursor));

                } while (cursor.moveToNext());

            }
            cursor.close();

        }
        return ingredients;
    }

    /**
     * Returns the cached photos whose recipe_id matches, or an empty list.
     */
    private List<PhotoEntity> getPhotos(long recipeId) {

        List<PhotoEntity> photos = new ArrayList<>();

        Cursor cursor = getContext().getContentResolver().query(CacheContentProvider.URI_PHOTO, null, "recipe_id =?", new String[]{String.valueOf(recipeId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    photos.add(new PhotoEntity(cursor));

                } while (cursor.moveToNext());

            }
            cursor.close();

        }
        return photos;
    }


    /**
     * Returns every cached photo with to_sync above zero, or an empty list.
     */
    private List<PhotoEntity> getPhotos() {

        List<PhotoEntity> photos = new ArrayList<>();

        Cursor cursor = getContext().getContentResolver().query(CacheContentProvider.URI_PHOTO, null, "to_sync >0", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    photos.add(new PhotoEntity(cursor));

                } while (cursor.moveToNext());

            }
            cursor.close();

        }
        return photos;
    }

    /**
     * Reads the token again from SpHelper instead of taking it as a parameter. With no token,
     * nothing is sent.
     */
    private void syncPhotos() {

        String token = SpHelper.getUserToken(this);

        if (!TextUtils.isEmpty(token)) {


            ArrayList<PhotoEntity> entities = null;
            Response r;
            // Flagged photos are read through the photo-sync URI, where p is the photo table,
            // ordered by sort.
            Cursor cursor = getContentResolver().query(CacheContentProvider.URI_PHOTO_SYNC, null, "p.to_sync>0", null, "sort");
            // entities stays null when no cursor is returned, and then the loop below is skipped.
            if (cursor != null && !cursor.isClosed()) {
                entities = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        entities.add(new PhotoEntity(cursor));

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }


            if (entities != null) {

                for (PhotoEntity entity : entities) {
                    if (entity.isToDelete()) {
                        // The delete is a GET that passes the photo's web link as uname and its
                        // recipe id as rid in the query string. The local row is removed only on
                        // status 1.
                        String url = Request.REQUEST_RECIPE_PHOTO_DELETE + "?uname=" + entity.getWebLink() + "&rid=" + entity.getRecipeId();
                        r = HttpSenderV2.sendRequest(new Request(RequestType.GET, MainResponse.class, entity, url, token));
                        if (r.getAnswer() != null && r.getAnswer().status == 1) {
                            getContentResolver().delete(CacheContentProvider.URI_PHOTO, "_id = " + entity.getId(), null);
                        }

                    } else {
                        // Only photos without a web link are uploaded. A flagged photo that
                        // already has a link sends nothing, and its row keeps its flags.
                        r = null;
                        if (TextUtils.isEmpty(entity.getWebLink())) {
                            r = HttpSenderV2.sendRequestPhoto(entity, Request.REQUEST_RECIPE_PHOTO_CREATE, token);
                        }
                        if (r != null && r.getAnswer() != null && r.getAnswer() instanceof MainResponse) {
                            MainResponse mainResponse = (MainResponse) r.getAnswer();
                            // On success, the answer body holds the server's name for the upload,
                            // which is stored in web_name. Clearing both flags stops it from being
                            // uploaded again.
                            if (mainResponse.status == 1 && mainResponse.getBody() != null) {
                                ContentValues values = new ContentValues();
                                values.put("web_name", mainResponse.getBody());
                                values.put("to_delete", 0);
                                values.put("to_sync", 0);
                                values.put("recipe_server_id", entity.getRecipeId());

                                getContext().getContentResolver().update(CacheContentProvider.URI_PHOTO, values, "_id = " + entity.getId(), null);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Replaces the cached photo list of one recipe, identified by its server id, with the server's
     * list.
     */
    private void getPhotoForRecipe(long recipeId, String token){

        Request request;
        Response response;

        request = new Request(RequestType.GET, PhotoResponse.class, null, Request.REQUEST_RECIPE_PHOTO + "?rid=" + recipeId, token);
        response = HttpSenderV2.sendRequest(request);

        if (response != null && response.getAnswer() != null && (response.getAnswer() instanceof PhotoResponse)) {

            PhotoResponse photoResponse = (PhotoResponse) response.getAnswer();



            // Existing rows are removed only after a PhotoResponse arrives, so a failed request
            // keeps the old cache. All rows with this recipe_server_id are removed before the
            // server's list is inserted.
            getContext().getContentResolver().delete(CacheContentProvider.URI_PHOTO, "recipe_server_id = " + recipeId, null);

            if (photoResponse.getPhotos() != null) {

                ContentValues values = new ContentValues();
                for (PhotoEntitySmall photo : photoResponse.getPhotos()) {

                    values.clear();
                    values.put("web_name", photo.getWebLink());
                    values.put("recipe_server_id", recipeId);
                    values.put("sort", photo.getSort());
                    values.put("time_update", photo.getTimeUpdate());
                    values.put("to_delete", 0);
                    values.put("to_sync", 0);
                    // Each photo is a separate insert with both flags cleared, so these rows are
                    // not pushed back by syncPhotos.
                    getContext().getContentResolver().insert(CacheContentProvider.URI_PHOTO, values);
                }
            }
        }
    }
}
