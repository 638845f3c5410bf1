/*
 * Robolectric tests that drive the photo copy service, Utils.getScale, Utils.getPath and the
 * ingredient suggestion filter against the app's CacheContentProvider. Rows go in through the
 * application's content resolver and are read back with EditorTest.rows, and test images come from
 * EditorTest.jpeg with a chosen width and height. Each test drives the asynchronous parts by hand:
 * the copy service's queued intent is handled directly, and the filter's results are awaited by
 * idling the main looper. The nested Media provider plays a gallery for getPath under the
 * media.stub authority.
 */
package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Filter;

import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.server.PhotoIntentService;
import bz.kakaduapps.recipesmanager.core.utils.Utils;
import bz.kakaduapps.recipesmanager.ui.adapter.IngredientSuggestAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The photo copy service; and the rules of Utils and the ingredient suggestions. */
public class UtilsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A new photo is copied downscaled into the images folder and repointed; an uploaded one stays. */
    @Test
    public void photoCopyMovesNewPhotoIntoImagesFolder() throws Exception {
        File big = EditorTest.jpeg(new File(app.getFilesDir(), "big.jpg"), 4100, 16);
        long newId = photo(big.getPath(), null);
        long uploadedId = photo(big.getPath(), "web.jpg");
        // 7 is the recipe_id that photo() writes on both rows; the copy is expected to move the
        // row without a web name and leave the uploaded one as it was.
        PhotoIntentService.startActionCopy(app, 7);
        // Under Robolectric, starting the service only records the intent, so the test takes it
        // back and handles it here, on this thread, before any row is read.
        Robolectric.buildIntentService(PhotoIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();

        String link = EditorTest.rows(CacheContentProvider.URI_PHOTO, "local_link", "_id = ?", String.valueOf(newId));
        assertTrue(link, link.endsWith("/Android/data/" + app.getPackageName() + "/images/big.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read, and the 4100 pixel wide original must
        // come out 2000 wide.
        BitmapFactory.decodeFile(link, o);
        assertEquals(2000, o.outWidth);
        assertEquals(big.getPath(), EditorTest.rows(CacheContentProvider.URI_PHOTO, "local_link", "_id = ?", String.valueOf(uploadedId)));
    }

    /** The sample size is the largest power of two keeping the longer side at maxSize or above. */
    @Test
    public void scaleIsPowerOfTwoOfLongerSide() throws Exception {
        File wide = EditorTest.jpeg(new File(app.getFilesDir(), "wide.jpg"), 4000, 8);
        File tall = EditorTest.jpeg(new File(app.getFilesDir(), "tall.jpg"), 8, 4000);
        // Worked through: 4000 at maxSize 2000 keeps 2000 with 2 and would drop to 1000 with 4, so
        // 2; at 1500 the result is the same; 4000 at 1000 keeps exactly 1000 with 4; at 5000 even
        // the full size is below, so 1.
        assertEquals(2, Utils.getScale(wide, 2000));
        assertEquals(2, Utils.getScale(wide, 1500));
        assertEquals(4, Utils.getScale(tall, 1000));
        assertEquals(1, Utils.getScale(tall, 5000));
    }

    /** getPath: file:// as it is, content:// through the data column, anything else null. */
    @Test
    public void pathOfPickedImage() {
        Robolectric.setupContentProvider(Media.class, "media.stub");
        assertEquals("/sdcard/a.jpg", Utils.getPath(app, Uri.parse("file:///sdcard/a.jpg")));
        assertEquals("/sdcard/DCIM/b.jpg", Utils.getPath(app, Uri.parse("content://media.stub/images/5")));
        // Media gives this path an empty cursor, so there is no data row and the path is null.
        assertNull(Utils.getPath(app, Uri.parse("content://media.stub/none")));
        assertNull(Utils.getPath(app, Uri.parse("http://example.com/c.jpg")));
        assertNull(Utils.getPath(app, null));
    }

    /** Suggestions: stored names starting with the typed text or having a word that does, each once. */
    @Test
    public void suggestionsMatchNamesOnce() {
        for (String name : new String[]{"Salt", "salt", "Sea salt", "Basalt", "Sugar"}) {
            ContentValues cv = new ContentValues();
            cv.put("title", name);
            cv.put("recipe_id", 1);
            cv.put("value_type", "G");
            app.getContentResolver().insert(CacheContentProvider.URI_INGREDIENT, cv);
        }
        IngredientSuggestAdapter adapter = new IngredientSuggestAdapter(app);
        // The text sa matches Salt by its start and Sea salt by its second word; lowercase salt is
        // the same name as Salt and is listed once, and Basalt contains the text only inside a
        // word.
        assertEquals("[Salt, Sea salt]", filter(adapter, "sa"));
        assertEquals("[Sugar]", filter(adapter, "SU"));
        assertEquals("[]", filter(adapter, "x"));
    }

    private static String filter(IngredientSuggestAdapter adapter, String text) {
        final boolean[] done = {false};
        // The filter works off the main thread and posts its results through the main looper, so
        // the loop idles that looper until the listener sets done, giving up after ten seconds; a
        // one-element array holds the flag because the lambda can't assign a local.
        adapter.getFilter().filter(text, count -> done[0] = true);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
        return items.toString();
    }

    private long photo(String link, String webName) {
        ContentValues cv = new ContentValues();
        cv.put("local_link", link);
        cv.put("web_name", webName);
        cv.put("recipe_id", 7);
        cv.put("to_delete", 0);
        // The provider answers with the new row's URI, whose last segment is its id.
        return Long.parseLong(app.getContentResolver().insert(CacheContentProvider.URI_PHOTO, cv).getLastPathSegment());
    }

    /** A gallery's content provider: one image with its file in the data column. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // Only paths under /images/ get a row; any other path yields an empty cursor.
            if (uri.getPath().startsWith("/images/")) c.addRow(new Object[]{"/sdcard/DCIM/b.jpg"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
