/*
 * Names the database columns as nested constant interfaces, one per table. Each table interface
 * extends BaseRmColumn, so it inherits _ID from BaseColumns plus server_id, time_update, to_delete
 * and to_sync, which the provider uses to merge server rows and track pending changes. Nested
 * interfaces extend BaseRmColumn rather than their parent, so title is declared again in each.
 */
package bz.kakaduapps.recipesmanager.core.cache;

import android.provider.BaseColumns;

public interface Columns {
    interface BaseRmColumn extends BaseColumns {
        String SERVER_ID = "server_id";
        String TIME_UPDATE = "time_update";
        String TO_DELETE = "to_delete";
        String TO_SYNC = "to_sync";
    }

    interface Group extends BaseRmColumn {
        String TITLE = "title";

        interface Recipe extends BaseRmColumn {
            String GROUP_ID = "group_id";
            String DATE = "date";
            String TIME_COOKING = "time_cooking";
            String COMMENT = "comment";
            String TITLE="title";
            interface Ingredient extends BaseRmColumn{
                /**
                 * Must stay equal to Photo.RECIPE_ID, since the provider checks photo rows with
                 * this constant.
                 */
                String RECIPE_ID = "recipe_id";
                String COUNT = "value_count";
                String TYPE = "value_type";
                String TITLE="title";
                String SORT="sort";
                String COMMENT="comment";
            }
            interface Photo extends BaseRmColumn{
                String RECIPE_ID = "recipe_id";
                String TITLE="title";
                String SORT="sort";
                String WEB_LINK="web_name";
                String LOCAL_LINK="local_link";
                String COUNT_ERROR="count_error";
                String RECIPE_SERVER_ID="recipe_server_id";
            }

        }
    }


}
