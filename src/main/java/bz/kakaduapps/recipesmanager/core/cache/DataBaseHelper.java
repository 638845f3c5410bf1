/*
 * Keeps one SQLite handle, shared by the whole process, for a local cache of groups, recipes,
 * ingredients and photos. Each row carries a server id, an update time and to_delete/to_sync
 * flags. Callers take the singleton from getInstance, call open once with a Context, and then read
 * the handle from getmDB. The nested open helper builds the tables and triggers on a fresh install
 * and moves older files forward step by step on upgrade. The triggers pass removal down the tree:
 * groups to recipes, and recipes to ingredients and photos.
 */
package bz.kakaduapps.recipesmanager.core.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper {
	/**
	 * All state is static, so every caller shares one helper and one open database whichever
	 * instance it holds.
	 */
	private static DataBaseHelper db;
	private static DBHelper mDBHelper = null;
	private static SQLiteDatabase mDB;
	private final static String LOG = "DB";
	public final static String TABLE_GROUP = "T_group";
	public final static String TABLE_RECIPE = "T_recipe";
	public final static String TABLE_PHOTO = "T_photo";
	public final static String TABLE_INGREDIENT = "T_ingredient";
	private final static String DB_NAME = "cache.db";
	/**
	 * Raising this makes onUpgrade run with the file's old version, so each new version needs a
	 * matching case at the end of the switch there.
	 */
	private final static int DB_VERSION = 5;
	private final static String CREATE_TABLE_GROUP = "create table " + TABLE_GROUP +
			"(_id integer primary key autoincrement" +
			", server_id integer" +
			",time_update integer" +
			", to_delete integer" +
			", to_sync integer" +
			", title text )";

	private final static String CREATE_TABLE_RECIPE = "create table " + TABLE_RECIPE +
			"(_id integer primary key autoincrement" +
			", server_id integer" +
			",time_update integer" +
			", comment text" +
			", date integer" +
			", group_id integer" +
			", to_delete integer" +
			", to_sync integer" +
			", time_cooking integer" +
			", title text )";

	private final static String CREATE_TABLE_INGREDIENT = "create table " + TABLE_INGREDIENT +
			"(_id integer primary key autoincrement" +
			", server_id integer" +
			",time_update integer" +
			", comment text" +
			", value_count integer" +
			", recipe_id integer" +
			", sort integer" +
			", to_delete integer" +
			", to_sync integer" +
			", value_type text" +
			", title text )";

	private final static String CREATE_TABLE_PHOTO = "create table " + TABLE_PHOTO +
			"(_id integer primary key autoincrement" +
			", server_id integer" +
			",time_update integer" +
			", local_link text" +
			", web_name text" +
			", recipe_id integer" +
			", recipe_server_id integer" +
			", sort integer" +
			", to_delete integer" +
			", to_sync integer" +
			", count_error integer" +
			", title text )";
	/**
	 * The upgrade's DROP TRIGGER refers to trigger names, so renaming one means changing that step
	 * too. This trigger also removes the recipe's photos.
	 */
	private final static String TRIGGER_CLEAR_INGREDIENT = "CREATE TRIGGER clear_ingredient " +
			"  AFTER DELETE ON " + TABLE_RECIPE +
			"  FOR EACH ROW BEGIN " +
			"    DELETE FROM " + TABLE_INGREDIENT + " WHERE recipe_id = OLD._id; " +
			"    DELETE FROM " + TABLE_PHOTO + " WHERE recipe_id = OLD._id; END";
	/**
	 * Uses literal table names instead of the constants, and SQLite matches table names without
	 * regard to case, so t_recipe resolves to T_recipe. Marked children take the parent's new
	 * time_update.
	 */
	private final static String TRIGGER_TO_DELETE_INGREDIENT = "CREATE TRIGGER check_to_del_ingredient " +
			"  AFTER UPDATE ON t_recipe " +
			"  WHEN new.to_delete = 1 " +
			"  BEGIN " +
			"    UPDATE T_ingredient SET to_delete = 1, time_update=NEW.time_update WHERE recipe_id = OLD._id; " +
			"     UPDATE T_photo SET to_delete = 1, time_update=NEW.time_update WHERE recipe_id = OLD._id; " +
			"  END";

	private final static String TRIGGER_CLEAR_RECIPE = "CREATE TRIGGER clear_recipe " +
			" AFTER DELETE ON " + TABLE_GROUP +
			"  FOR EACH ROW BEGIN" +
			"    DELETE FROM " + TABLE_RECIPE + " WHERE group_id = OLD._id; END";

	private final static String TRIGGER_TO_DELETE_RECIPE = "CREATE TRIGGER check_to_del_recipe " +
			"  AFTER UPDATE ON " + TABLE_GROUP +
			"  WHEN new.to_delete = 1 " +
			"  BEGIN " +
			"     UPDATE T_recipe SET to_delete = 1, time_update=NEW.time_update WHERE group_id = OLD._id; " +
			" END";

	private DataBaseHelper() {
	}

	public static DataBaseHelper getInstance() {
		if (db == null) {
			db = new DataBaseHelper();
		}
		return db;
	}

	/**
	 * Returns null until open has run.
	 */
	public SQLiteDatabase getmDB() {
		return mDB;
	}

	/**
	 * Each part is built only once, and later calls reuse the first Context's helper. Because
	 * onCreate or onUpgrade runs inside getWritableDatabase, all schema work happens on the first
	 * call.
	 */
	public void open(Context c) {
		if (mDBHelper == null)
			mDBHelper = new DBHelper(c, DB_NAME, null, DB_VERSION);
		if (mDB == null)
			mDB = mDBHelper.getWritableDatabase();
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name,
						SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables come first because each CREATE TRIGGER names a table that must already exist.
			db.execSQL(CREATE_TABLE_GROUP);
			db.execSQL(CREATE_TABLE_RECIPE);
			db.execSQL(CREATE_TABLE_INGREDIENT);
			db.execSQL(CREATE_TABLE_PHOTO);
			db.execSQL(TRIGGER_CLEAR_INGREDIENT);
			db.execSQL(TRIGGER_TO_DELETE_INGREDIENT);
			db.execSQL(TRIGGER_TO_DELETE_RECIPE);
			db.execSQL(TRIGGER_CLEAR_RECIPE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
							  int newVersion) {
			// each step falls through to the next one
			switch (oldVersion) {
				// Version 1 files lack the to_delete column that the triggers added in the next
				// step test and set.
				case 1:
					db.execSQL("ALTER TABLE T_group ADD COLUMN to_delete integer;");
					db.execSQL("ALTER TABLE T_recipe ADD COLUMN to_delete integer;");
					db.execSQL("ALTER TABLE T_ingredient ADD COLUMN to_delete integer;");
				case 2:
					db.execSQL(TRIGGER_CLEAR_INGREDIENT);
					db.execSQL(TRIGGER_TO_DELETE_INGREDIENT);
					db.execSQL(TRIGGER_TO_DELETE_RECIPE);
					db.execSQL(TRIGGER_CLEAR_RECIPE);
				case 3:
					db.execSQL("ALTER TABLE T_group ADD COLUMN to_sync integer;");
					db.execSQL("ALTER TABLE T_recipe ADD COLUMN to_sync integer;");
					db.execSQL("ALTER TABLE T_ingredient ADD COLUMN to_sync integer;");
				// The two recipe triggers are dropped and recreated so that they also cover the
				// photo table made here; CREATE TRIGGER without IF NOT EXISTS fails if the name is
				// already taken.
				case 4:
					db.execSQL("DROP TRIGGER IF EXISTS check_to_del_ingredient");
					db.execSQL("DROP TRIGGER IF EXISTS clear_ingredient");
					db.execSQL(CREATE_TABLE_PHOTO);
					db.execSQL(TRIGGER_CLEAR_INGREDIENT);
					db.execSQL(TRIGGER_TO_DELETE_INGREDIENT);
					// Ends the chain: a file at version 2, for example, runs steps 2, 3 and 4 and
					// stops here.
					break;
			}
		}
	}
}
