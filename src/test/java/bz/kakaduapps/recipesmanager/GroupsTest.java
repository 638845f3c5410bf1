/*
 * Exercises the groups screen through the app host's scripted actions. It adds groups by the
 * dialog button and by the keyboard's done action, refuses an empty title, renames and deletes
 * through a long-press popup, and opens a group's recipes. The titles helper turns each screen
 * dump into its item titles in display order. A final query on the cache provider shows that a
 * deleted group is only marked.
 */
package bz.kakaduapps.recipesmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The groups screen. */
public class GroupsTest extends AppTestBase {

    /**
     * Each match takes the rest of one line after "item_title: ", since the dot does not cross
     * line breaks; a screen with no items gives an empty list.
     */
    private static List<String> titles(String screen) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile("item_title: (.*)").matcher(screen);
        while (m.find()) found.add(m.group(1));
        return found;
    }

    /**
     * Returns the screen after the dialog's Add button, which for a valid title is the new group's
     * recipe list.
     */
    private String add(String title) throws Exception {
        host.act("tap btn_add_group");
        host.act("type view_edit_add_group " + title);
        return host.act("choose Add");
    }

    @Test
    public void addRenameDeleteAndOpenGroups() throws Exception {
        host.launch();
        host.act("tap btn_login_skip");
        String groups = host.act("tap btn_main_recipes");
        assertEquals(Arrays.asList("Example recipes"), titles(groups));

        // An empty title is refused with an alert.
        host.act("tap btn_add_group");
        String empty = host.act("choose Add");
        assertTrue(empty, empty.contains("crouton: Enter a group name"));
        assertEquals(Arrays.asList("Example recipes"), titles(empty));

        // A new group opens its (empty) recipe list; the list is sorted by title.
        String opened = add("Zeta");
        // The new group's list has no recipes, and its toolbar ends with the quoted group name.
        assertTrue(opened, opened.startsWith("[RecipesActivity]") && opened.contains("/ \"Zeta\""));
        host.act("back");
        host.act("tap btn_add_group");
        host.act("type view_edit_add_group Apple");
        // The keyboard's done action adds the group as Add does, so the next back lands on the
        // groups screen.
        host.act("done view_edit_add_group");
        groups = host.act("back");
        assertEquals(Arrays.asList("Apple", "Example recipes", "Zeta"), titles(groups));

        // Rename: long press, Edit, the dialog holds the old title.
        assertTrue(host.act("holdrow 4").contains("popup:"));
        String edit = host.act("choose Edit");
        assertTrue(edit, edit.contains("view_edit_add_group: [Zeta]"));
        host.act("type view_edit_add_group Banana");
        groups = host.act("choose Save");
        assertEquals(Arrays.asList("Apple", "Banana", "Example recipes"), titles(groups));

        // Delete asks first; Cancel keeps the group, Delete marks it and it leaves the list.
        host.act("holdrow 2");
        String question = host.act("choose Delete");
        assertTrue(question, question.contains("Delete the group \"Apple\"?"));
        // Cancel leaves all three groups listed.
        assertEquals(3, titles(host.act("choose Cancel")).size());
        host.act("holdrow 2");
        host.act("choose Delete");
        groups = host.act("choose Delete");
        assertEquals(Arrays.asList("Banana", "Example recipes"), titles(groups));
        // The deleted group's row is still in the cache with to_delete set to 1; only the screen
        // hides it.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CacheContentProvider.URI_GROUP,
                null, "title = ?", new String[]{"Apple"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("to_delete")));
        }

        // A tap opens the group's recipes.
        String recipes = host.act("row 3");
        assertTrue(recipes, recipes.startsWith("[RecipesActivity]") && recipes.contains("/ \"Example recipes\""));
        assertEquals(Arrays.asList("Honey mustard dressing", "Parmesan risotto"), titles(recipes));
    }
}
