/*
 * Synchronises the local cache with the server in one background load. It first reads the stored
 * token and last update time; with no token nothing is sent and null is delivered. With a token it
 * pulls groups with their recipes and ingredients and inserts them as one batch. It then pushes
 * locally pending groups and after them pending recipes, deleting, creating or updating each on
 * the server and writing the outcome back into the cache. The pull response is what gets
 * delivered, or null if any exception escapes.
 */
package bz.kakaduapps.recipesmanager.core.loader;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.cache.CacheProvider;
import bz.kakaduapps.recipesmanager.core.entity.GroupEntity;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.entity.request.SyncRequest;
import bz.kakaduapps.recipesmanager.core.entity.response.GroupResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.GroupsResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.MainResponse;
import bz.kakaduapps.recipesmanager.core.entity.response.RecipeResponse;
import bz.kakaduapps.recipesmanager.core.server.HttpSenderV2;
import bz.kakaduapps.recipesmanager.core.server.Request;
import bz.kakaduapps.recipesmanager.core.server.Response;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;

import java.util.ArrayList;
import java.util.List;

public class SyncLoader extends AsyncTaskLoader<Response> {
    /**
     * Last response handed to deliverResult before a reset; onStartLoading redelivers it.
     */
    private Response result;

    /**
     * Set when loadInBackground returns, including after a failure or a missing token, and cleared
     * by onForceLoad and onReset; while set, onStartLoading starts no new sync.
     */
    private boolean finish;

    public SyncLoader(Context context) {
        super(context);
    }

    @Override
    public Response loadInBackground() {
        Response response = null;
        try {
            long timeUpdate = SpHelper.getLastTimeUpdate(getContext());
            String token = SpHelper.getUserToken(getContext());
            // TextUtils.isEmpty is true for both a null and an empty token, and in that case no
            // request is sent and the method returns null.
            if (!TextUtils.isEmpty(token)) {
                // The pull request carries the last update time in a SyncRequest and passes
                // GroupsResponse.class as the expected answer type.
                Request request = new Request(RequestType.POST, GroupsResponse.class, new SyncRequest(timeUpdate), "https://api.recipes.example/groups", token);
                response = HttpSenderV2.sendRequest(request);
                // All inserts from the pull go into this one list and are applied by a single
                // applyBatch, which lets child inserts point at parent inserts by their position
                // in the list.
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // Any other answer skips the inserts, but the push of local changes below still
                // runs.
                if (response.getAnswer() != null && response.getAnswer() instanceof GroupsResponse) {
                    GroupsResponse groups = (GroupsResponse) response.getAnswer();
                    // count equals the number of operations added so far, so count - 1 is the
                    // index of the insert just added. Example: group A with recipe R1 holding two
                    // ingredients and recipe R2 holding none gives A at 0, R1 at 1 pointing to 0,
                    // the ingredients at 2 and 3 pointing to 1, and R2 at 4 pointing to 0.
                    int count = 0;
                    try {
                        if (groups.getGroupEntities() != null) {
                            for (GroupEntity group : groups.getGroupEntities()) {
                                ContentValues values = new ContentValues();
                                values.put("title", group.getTitle());
                                values.put("time_update", group.getTimeUpdate());
                                values.put("server_id", group.getServerId());
                                ContentProviderOperation operationGroup = ContentProviderOperation.newInsert(CacheContentProvider.URI_GROUP).withValues(values).build();
                                operations.add(operationGroup);
                                count++;
                                if (group.getRecipes() != null) {
                                    // index of the group insert, referenced by every recipe of this group
                                    int groupIndex = count - 1;
                                    for (RecipeEntity recipe : group.getRecipes()) {
                                        values = new ContentValues();
                                        values.put("server_id", recipe.getServerId());
                                        values.put("time_update", recipe.getTimeUpdate());
                                        values.put("time_cooking", recipe.getTime());
                                        values.put("title", recipe.getTitle());
                                        values.put("comment", recipe.getComment());
                                        // withValueBackReference fills group_id at apply time from
                                        // the result of the group insert at groupIndex, so the
                                        // recipe row gets the id of a group row that does not
                                        // exist yet while the list is built.
                                        ContentProviderOperation operationRecipe = ContentProviderOperation.newInsert(CacheContentProvider.URI_RECIPE)
                                                .withValues(values).withValueBackReference("group_id", groupIndex).build();
                                        operations.add(operationRecipe);
                                        count++;
                                        if (recipe.getIngredientEntities() != null) {
                                            // index of the recipe insert, referenced by every ingredient of this recipe
                                            int recipeIndex = count - 1;
                                            for (IngredientEntity ingredient : recipe.getIngredientEntities()) {
                                                values = new ContentValues();
                                                values.put("comment", ingredient.getComment());
                                                values.put("time_update", ingredient.getTimeUpdate());
                                                // The enum name stored here is what IngredientLoader
                                                // reads back through TypeIngredient.valueOf; a null
                                                // type throws here, and the outer catch turns the
                                                // whole sync into a null result.
                                                values.put("value_type", ingredient.getType().name());
                                                values.put("server_id", ingredient.getServerId());
                                                values.put("title", ingredient.getTitle());
                                                values.put("value_count", ingredient.getCount());
                                                values.put("sort", ingredient.getSort());
                                                ContentProviderOperation operationIngredient = ContentProviderOperation.newInsert(CacheContentProvider.URI_INGREDIENT)
                                                        .withValues(values).withValueBackReference("recipe_id", recipeIndex).build();
                                                operations.add(operationIngredient);
                                                count++;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        // A RemoteException or OperationApplicationException is only logged; the
                        // push steps below still run and the pull response is still returned.
                        getContext().getContentResolver().applyBatch(CacheProvider.AUTHORITY, operations);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                }
                Cursor mGroupCursor;
                List<GroupEntity> groupSyncList;
                groupSyncList = new ArrayList<>();
                // Groups with pending local changes are read into a list, and the cursor is closed
                // before any network call is made.
                mGroupCursor = getContext().getContentResolver().query(CacheContentProvider.URI_GROUP, null, "to_sync > ?", new String[]{"0"}, null);
                if (mGroupCursor != null) {
                    if (mGroupCursor.moveToFirst()) {
                        do {
                            groupSyncList.add(new GroupEntity(mGroupCursor));
                        } while (mGroupCursor.moveToNext());
                    }
                    mGroupCursor.close();
                }
                for (GroupEntity groupEntity : groupSyncList) {
                    if (groupEntity.isToDelete()) {
                        String url = "https://api.recipes.example/groups/delete";
                        Response r = HttpSenderV2.sendRequest(new Request(RequestType.POST, MainResponse.class, groupEntity, url, token));
                        if (r.getAnswer() != null) {
                            // The local row is removed only when the answer status is 1; otherwise
                            // it keeps its flags, and the query above selects it again on the next
                            // sync.
                            if (r.getAnswer().status == 1) {
                                getContext().getContentResolver().delete(CacheContentProvider.URI_GROUP, "_id = " + groupEntity.getId(), null);
                                System.out.println(groupEntity.getId());
                            }
                        }
                    } else {
                        // A server id above zero means the server already knows this group, so it
                        // is updated; zero or below sends it as new.
                        String url = groupEntity.getServerId() > 0 ? "https://api.recipes.example/groups/update" : "https://api.recipes.example/groups/create";
                        Response r = HttpSenderV2.sendRequest(new Request(RequestType.POST, GroupResponse.class, groupEntity, url, token));
                        if (r.getAnswer() != null && r.getAnswer() instanceof GroupResponse) {
                            GroupResponse gr = (GroupResponse) r.getAnswer();
                            if (gr.getGroupEntities() != null) {
                                // The returned server id is stored and both flags are cleared, so
                                // the group drops out of the to_sync query and, once flagged
                                // again, goes to update rather than create.
                                long serverGroupId = gr.getGroupEntities().getServerId();
                                ContentValues values = new ContentValues();
                                values.put("server_id", serverGroupId);
                                values.put("to_delete", 0);
                                values.put("to_sync", 0);
                                getContext().getContentResolver().update(CacheContentProvider.URI_GROUP, values, "_id = " + groupEntity.getId(), null);
                                System.out.println(groupEntity.getId());
                            }
                        }
                    }
                }
                Cursor mRecipeCursor;
                List<RecipeEntity> recipeSyncList;
                recipeSyncList = new ArrayList<>();
                // Recipes are read only after every group push has written its result back to the
                // cache.
                mRecipeCursor = getContext().getContentResolver().query(CacheContentProvider.URI_RECIPE_SYNC, null, "r.to_sync > ?", new String[]{"0"}, null);
                if (mRecipeCursor != null) {
                    if (mRecipeCursor.moveToFirst()) {
                        do {
                            recipeSyncList.add(new RecipeEntity(mRecipeCursor));
                        } while (mRecipeCursor.moveToNext());
                    }
                    mRecipeCursor.close();
                }
                for (RecipeEntity recipeEntity : recipeSyncList) {
                    if (recipeEntity.isToDelete()) {
                        String url = "https://api.recipes.example/recipes/delete";
                        Response r = HttpSenderV2.sendRequest(new Request(RequestType.POST, MainResponse.class, recipeEntity, url, token));
                        if (r.getAnswer() != null) {
                            // As with groups, a recipe row is deleted locally only on status 1 and
                            // stays pending otherwise.
                            if (r.getAnswer().status == 1) {
                                getContext().getContentResolver().delete(CacheContentProvider.URI_RECIPE, "_id = " + recipeEntity.getId(), null);
                            }
                        }
                    } else {
                        // The request body gets every ingredient row stored under the recipe's
                        // local id, including rows marked to_delete, since getIngredient does not
                        // filter them.
                        recipeEntity.setIngredientEntities(getIngredient(recipeEntity.getId(), recipeEntity.getServerId()));
                        String url = recipeEntity.getServerId() > 0 ? "https://api.recipes.example/recipes/update" : "https://api.recipes.example/recipes/create";
                        Response r = HttpSenderV2.sendRequest(new Request(RequestType.POST, RecipeResponse.class, recipeEntity, url, token));
                        if (r.getAnswer() != null && r.getAnswer() instanceof RecipeResponse) {
                            RecipeResponse rr = (RecipeResponse) r.getAnswer();
                            if (rr.getRecipeEntity() != null) {
                                // Storing the returned server id and clearing both flags takes the
                                // recipe out of the pending set.
                                long serverRecipeId = rr.getRecipeEntity().getServerId();
                                ContentValues values = new ContentValues();
                                values.put("server_id", serverRecipeId);
                                values.put("to_delete", 0);
                                values.put("to_sync", 0);
                                getContext().getContentResolver().update(CacheContentProvider.URI_RECIPE, values, "_id = " + recipeEntity.getId(), null);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failed sync delivers no response, as a sync without a token does.
            e.printStackTrace();
            // Writes made before the exception, such as an applied batch or updated rows, stay in
            // the cache.
            response = null;
        }
        finish = true;
        return response;
    }

    /**
     * Reads every ingredient row whose recipe_id equals the local recipe id, with no to_delete
     * filter and no ordering, and builds each IngredientEntity from the cursor; it returns an
     * empty list, not null, when the cursor is null or has no rows.
     */
    private List<IngredientEntity> getIngredient(long recipeId, long serverRecipeId) {
        List<IngredientEntity> list = new ArrayList<>();
        Cursor mCursor;
        mCursor = getContext().getContentResolver().query(CacheContentProvider.URI_INGREDIENT, null, "recipe_id =?", new String[]{String.valueOf(recipeId)}, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    list.add(new IngredientEntity(mCursor));
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return list;
    }

    /**
     * Redelivers the last response and starts a new sync only if none has completed since
     * creation, the last forceLoad or the last reset.
     */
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
    public void deliverResult(Response data) {
        // Results arriving after a reset are dropped; while stopped they are kept for the next
        // start.
        if (!isReset()) {
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    @Override
    protected void onForceLoad() {
        // finish stays false until loadInBackground returns, so a start during a running sync
        // calls forceLoad again.
        finish = false;
        super.onForceLoad();
    }

    @Override
    protected void onReset() {
        // The kept result is not cleared here, so after a reset the next start first redelivers
        // the old response and then runs a new sync.
        finish = false;
        super.onReset();
    }
}
