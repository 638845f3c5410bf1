/*
 * Suggests ingredient names for an auto-complete field by querying the cache's ingredient titles
 * again on every filter run, instead of filtering items the adapter already holds. The filter's
 * worker thread calls findNames, which returns distinct matching titles in title order.
 * publishResults then replaces the adapter's items on the UI thread and notifies the view once.
 */
package bz.kakaduapps.recipesmanager.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Suggestions for the ingredient name field: names of the ingredients already in the cache whose
 * name, or one of its words, starts with the typed text (case-insensitive), each name once.
 */
public class IngredientSuggestAdapter extends ArrayAdapter<String> {

    /**
     * One filter instance is kept and returned from getFilter, so the view always filters through
     * the cache query and never through ArrayAdapter's built-in filtering.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint counts as empty text, so the prefix is empty and every non-blank
            // cached title matches.
            List<String> names = findNames(constraint == null ? "" : constraint.toString());
            FilterResults results = new FilterResults();
            results.values = names;
            results.count = names.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // With notify-on-change off, clear and addAll do not each redraw the list; the single
            // notifyDataSetChanged below redraws it once.
            setNotifyOnChange(false);
            clear();
            if (results != null && results.values != null) {
                addAll((List<String>) results.values);
            }
            notifyDataSetChanged();
        }
    };

    public IngredientSuggestAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Runs on the filter's worker thread.
     */
    private List<String> findNames(String typed) {
        // Spaces around the typed text are dropped, so " sal " searches for "sal".
        String prefix = typed.trim().toLowerCase(Locale.getDefault());
        // Keys are lowercased titles, so "Salt" and "salt" give one suggestion; the LinkedHashMap
        // keeps the spelling met first in the query's title order.
        Map<String, String> names = new LinkedHashMap<>();
        Cursor cursor = getContext().getContentResolver().query(CacheContentProvider.URI_INGREDIENT,
                new String[]{"title"}, "title IS NOT NULL AND title <> ?", new String[]{""}, "title");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String title = cursor.getString(0).trim();
                    String key = title.toLowerCase(Locale.getDefault());
                    // A title matches at its start or at the start of any word after a space:
                    // "sal" matches "Salad" and "Sea salt" but not "Basalt". Titles that are blank
                    // after trimming are skipped.
                    if (!key.isEmpty() && !names.containsKey(key) && (key.startsWith(prefix) || key.contains(" " + prefix))) {
                        names.put(key, title);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<>(names.values());
    }
}
