package bz.kakaduapps.recipesmanager.core.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.IngredientEntity;
import bz.kakaduapps.recipesmanager.core.entity.PhotoEntity;
import bz.kakaduapps.recipesmanager.core.entity.RecipeEntity;
import bz.kakaduapps.recipesmanager.core.server.PhotoIntentService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Photo copying, recipe saving and device helpers.
 */
public class Utils {

    /**
     * Device id sent with login and registration.
     */
    public static String getDevId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * File path of a picked image: content:// through MediaStore's data column, file:// as it is,
     * anything else (or a failed lookup) null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) return null;
        String path = null;
        Cursor cursor = null;
        // Any failure of the lookup, such as no data column, leaves path null instead of throwing.
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return path;
    }

    /**
     * Largest power-of-two sample size that keeps the image's longer side at maxSize or above,
     * e.g. 5000px and 2000 give 2 (2500px); 1 for smaller or unreadable images.
     */
    public static int getScale(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, without pixels; a file that cannot be decoded leaves both sizes at
        // -1, so the loop below does not run and 1 is returned.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int longer = Math.max(options.outWidth, options.outHeight);
        int scale = 1;
        // A maxSize of 0 or less means no limit; without that check the loop would never stop at
        // 0.
        while (maxSize > 0 && longer / (scale * 2) >= maxSize) {
            scale *= 2;
        }
        return scale;
    }

    /**
     * Copies a JPEG file to out, sampled by scale and shrunk to fit maxSize.
     *
     * @return null on success, otherwise the failure
     */
    public static Exception copyJPG(File in, File out, int scale, int maxSize) {
        try {
            // A missing file is returned as the failure, like every other one, not thrown.
            if (!in.isFile()) return new FileNotFoundException(in.getAbsolutePath());
            return writeJPG(BitmapFactory.decodeFile(in.getAbsolutePath(), sampleOptions(scale)), out, maxSize);
        } catch (Throwable e) {
            return e instanceof Exception ? (Exception) e : new Exception(e);
        }
    }

    /**
     * Copies a JPEG from the assets to out, sampled by scale and shrunk to fit maxSize.
     *
     * @return null on success, otherwise the failure
     */
    public static Exception copyJPGAssets(Context context, String assetName, File out, int scale, int maxSize) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            return writeJPG(BitmapFactory.decodeStream(is, null, sampleOptions(scale)), out, maxSize);
        } catch (Throwable e) {
            return e instanceof Exception ? (Exception) e : new Exception(e);
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static BitmapFactory.Options sampleOptions(int scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A scale of 0 or less means no sampling.
        options.inSampleSize = Math.max(1, scale);
        return options;
    }

    private static Exception writeJPG(Bitmap bitmap, File out, int maxSize) throws IOException {
        // Decoding gives null for data it cannot read.
        if (bitmap == null) return new IOException("Can not decode image");
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Sampling only goes by powers of two, so the result can still exceed maxSize; this brings
        // the longer side to exactly maxSize, e.g. 2500x1500 with 2000 gives k 0.8 and 2000x1200.
        if (maxSize > 0 && Math.max(w, h) > maxSize) {
            float k = (float) maxSize / Math.max(w, h);
            // Each side is kept at 1 px or more, since a very thin image could round to 0.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)), true);
            // createScaledBitmap may return the source bitmap itself; recycling it then would
            // destroy the bitmap still in use.
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        File dir = out.getParentFile();
        // The folder is made on demand; on failure the bitmap is recycled here, because the
        // finally below is not reached.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            bitmap.recycle();
            return new IOException("Can not create folder " + dir);
        }
        OutputStream os = new FileOutputStream(out);
        // The stream is closed and the bitmap recycled whether compress succeeds, fails or throws.
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)) return new IOException("Can not write " + out);
        } finally {
            os.close();
            bitmap.recycle();
        }
        return null;
    }

    /**
     * Stores a recipe with its ingredients and photos the way RecipeEditFragment's save does: the
     * recipe row is inserted (id <= 0, the new id is set on the entity) or updated, the
     * ingredients are replaced keeping their own sort, and photos marked edit are inserted or
     * updated. Everything is marked to_sync. Throws when the recipe row could not be inserted.
     *
     * @param startPhotoCopy start PhotoIntentService's copy of the recipe's new photos into the
     *                       images folder afterwards
     */
    public static void saveRecipe(Context context, RecipeEntity entity, boolean startPhotoCopy) {
        ContentResolver resolver = context.getContentResolver();
        // One timestamp for the whole save, so the recipe, its ingredients and photos carry the
        // same time_update.
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("group_id", entity.getGroupId());
        values.put("time_update", now);
        values.put("title", entity.getTitle());
        values.put("comment", entity.getComment());
        values.put("time_cooking", entity.getTime());
        values.put("to_sync", 1);
        if (entity.getId() > 0) {
            resolver.update(CacheContentProvider.URI_RECIPE, values, "_id=?", new String[]{String.valueOf(entity.getId())});
        } else {
            // date is set only on insert, so an update keeps the recipe's first date.
            values.put("date", now);
            Uri uri = resolver.insert(CacheContentProvider.URI_RECIPE, values);
            if (uri == null) throw new IllegalStateException("Recipe not saved");
            // The inserted uri ends with the new row id; ingredients and photos below need it as
            // their recipe_id.
            entity.setId(Long.parseLong(uri.getLastPathSegment()));
        }
        String[] recipeId = new String[]{String.valueOf(entity.getId())};

        // Ingredients are replaced as a whole: old rows go first, so removed ones disappear and
        // none are stored twice.
        resolver.delete(CacheContentProvider.URI_INGREDIENT, "recipe_id=?", recipeId);
        List<IngredientEntity> ingredients = entity.getIngredientEntities();
        if (ingredients != null) {
            for (IngredientEntity ingredient : ingredients) {
                ContentValues cv = new ContentValues();
                cv.put("value_count", ingredient.getCount());
                cv.put("recipe_id", entity.getId());
                cv.put("sort", ingredient.getSort());
                cv.put("to_sync", 1);
                cv.put("time_update", now);
                cv.put("title", ingredient.getTitle());
                cv.put("comment", ingredient.getComment());
                // The unit is stored by its enum name; getType() must not be null.
                cv.put("value_type", ingredient.getType().name());
                resolver.insert(CacheContentProvider.URI_INGREDIENT, cv);
            }
        }

        List<PhotoEntity> photos = entity.getPhotoEntities();
        if (photos != null) {
            // An index loop because a photo's sort is its position in the whole list, counting
            // photos skipped below.
            for (int i = 0; i < photos.size(); i++) {
                PhotoEntity photo = photos.get(i);
                // Photos not marked edit are not written and keep their stored sort.
                if (!photo.isEdit()) continue;
                ContentValues cv = new ContentValues();
                cv.put("local_link", photo.getLocalLink());
                cv.put("web_name", photo.getWebLink());
                cv.put("recipe_id", entity.getId());
                cv.put("sort", i);
                cv.put("to_delete", photo.isToDelete() ? 1 : 0);
                cv.put("to_sync", 1);
                cv.put("time_update", now);
                if (photo.getId() > 0) {
                    resolver.update(CacheContentProvider.URI_PHOTO, cv, "_id=?", new String[]{String.valueOf(photo.getId())});
                } else {
                    resolver.insert(CacheContentProvider.URI_PHOTO, cv);
                }
            }
            // Reached only when the recipe has a photo list, even if no photo in it was edited.
            if (startPhotoCopy) {
                PhotoIntentService.startActionCopy(context, entity.getId());
            }
        }

        // Observers are told only after all three tables have been written.
        resolver.notifyChange(CacheContentProvider.URI_INGREDIENT, null);
        resolver.notifyChange(CacheContentProvider.URI_PHOTO, null);
        resolver.notifyChange(CacheContentProvider.URI_RECIPE, null);
    }
}
