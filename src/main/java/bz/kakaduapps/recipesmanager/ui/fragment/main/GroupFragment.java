/*
 * Shows the recipe groups stored in the local cache, lets the user add, rename and delete them,
 * and opens a group's recipes. A CursorLoader queries CacheContentProvider.URI_GROUP and hands
 * each cursor to GroupAdapter, whose click and long-click callbacks come back here. Renames and
 * deletes write to the provider directly, while new groups go to the host activity through the
 * listener. Every change sets to_sync, notifies the group URI so the list can reload, and starts
 * SyncIntentService. The listener is attached in onAttach and cleared in onDetach, and the actions
 * check it for null first.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.main;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.cache.CacheContentProvider;
import bz.kakaduapps.recipesmanager.core.entity.GroupEntity;
import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;
import bz.kakaduapps.recipesmanager.ui.adapter.GroupAdapter;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseAddButtonFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnGroupFragmentListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Фрагмент групп рецептов
 */
public class GroupFragment extends BaseAddButtonFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener,
        GroupAdapter.OnItemClickListener {

    /**
     * The host activity, cast in onAttach; it receives new groups and requests to open a group's
     * recipes.
     */
    private OnGroupFragmentListener listener;

    /**
     * Created in onCreateView; the loader callbacks null-check it because they may arrive when no
     * view has been built.
     */
    private GroupAdapter adapter;

    public static GroupFragment newInstance() {
        return new GroupFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnGroupFragmentListener.
        listener = (OnGroupFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so that dialog and menu callbacks which fire after detaching skip their work
        // instead of calling a gone activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_groups, container, false);

        if (baseListener != null) {
            baseListener.onSetTitle(getString(R.string.title_main_recipes), getString(R.string.title_main_group));
        }

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        View header = inflater.inflate(R.layout.view_header_recipes, recyclerView, false);

        v.findViewById(R.id.btn_add_group).setOnClickListener(this);
        // Starts with no cursor; rows appear when onLoadFinished delivers one, and the header view
        // is passed in so the adapter can show it above them.
        adapter = new GroupAdapter(header, null, inflater);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.setListener(this);
        // initLoader reuses an existing loader with id 11 if there is one, so a recreated view
        // gets the last cursor again instead of a fresh query.
        getLoaderManager().initLoader(11, null, this);
        return v;
    }


    /**
     * «Добавление» группы рецептов
     */
    @Override
    public void onClick(View v) {
        // Only the add button is registered with this listener, so every click means a new group,
        // which is why a null entity is passed.
        editGroup(null);
    }

    //region Вывод диалога редактирования группы рецептов
    private void editGroup(final GroupEntity entity) {
        View custom = View.inflate(getActivity(), R.layout.view_add_group, null);

        final EditText editTextTitle = (EditText) custom.findViewById(R.id.view_edit_add_group);

        if (entity != null) {
            editTextTitle.setText(entity.getTitle());
        }
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(custom, true)
                .negativeText(getString(R.string.btn_cancel))
                .positiveText(entity != null ? getString(R.string.btn_save) : getString(R.string.btn_add))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        addGroupProcces(editTextTitle.getText().toString(), entity);
                    }
                })
                .theme(Theme.DARK)
                .build();
        dialog.show();
        // The keyboard action bypasses the dialog's buttons, so it must save and dismiss the
        // dialog itself; an action id of 666 or IME_ACTION_DONE triggers it.
        editTextTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 666 || actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        addGroupProcces(editTextTitle.getText().toString(), entity);
                        dialog.dismiss();
                    } catch (Exception e) {
                        // A failure while saving from the keyboard is reported and swallowed, and
                        // the dialog stays open when the save throws before dismiss.
                        Crashlytics.logException(e);
                    }
                }
                return true;
            }
        });
    }
    //endregion

    /**
     * #Добавление группы рецептов
     */
    private void addGroupProcces(String title, GroupEntity entity) {

        // With no listener the whole method does nothing, including the rename branch, which does
        // not use the listener.
        if (listener != null) {

            // Only an empty title is refused; a title of spaces passes this check.
            if (title != null && title.length() > 0) {

                if (entity != null) {
                    // A rename updates the row in place: the new title, the current time as
                    // time_update, and to_sync = 1 so the sync service picks the row up.
                    ContentValues values = new ContentValues();
                    values.put("time_update", System.currentTimeMillis());
                    values.put("title", title);
                    values.put("to_sync", 1);

                    getActivity().getContentResolver().update(CacheContentProvider.URI_GROUP,
                            values,
                            "_id=?",
                            new String[]{String.valueOf(entity.getId())});

                    // Notifies observers of URI_GROUP so the loader's cursor can reload and show
                    // the new title.
                    getActivity().getContentResolver().notifyChange(CacheContentProvider.URI_GROUP, null);

                } else {
                    // New groups are created by the host activity, not by this fragment.
                    listener.onAddGroup(title);
                }
                // Runs after both an add and a rename so the change reaches the server.
                SyncIntentService.startActionSync(getActivity());
            } else {
                Crouton.showText(getActivity(), getString(R.string.error_group_name_too_short), Style.INFO);
            }
        }
    }

    /**
     * #Подготовка базового Loader-а для получения данных из кэша
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // One specific group title and the groups marked to_delete are excluded from the list, and
        // the rows are sorted by title.
        String selection = "title <> \"\u0420\u0435\u0446\u0435\u043f\u0442\u044b \u043e\u0442 Royal Forest\" AND to_delete = 0";
        // A null projection asks for all columns.
        return new CursorLoader(getActivity(),
                CacheContentProvider.URI_GROUP,
                null,
                selection,
                null,
                "title");
    }

    /**
     * #Передаем данные из загрузчика кэша в адаптер
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            // The adapter takes each new cursor, which replaces the list contents on every reload.
            adapter.setCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Drops the cursor when the loader is reset so the adapter does not keep using it.
            adapter.setCursor(null);
        }
    }

    /**
     * Обработчик долгого тапа на группу, для вывода PopupMenu
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In this AdapterView variant the position is reduced by one before lookup; no menu is
        // shown when no group is found, and the press is still consumed.
        GroupEntity entity = adapter.getItemGroup(position - 1);
        if (entity != null) {
            showPopupMenu(view, entity);
        }
        return true;
    }

    //region Вывод PopupMenu
    private void showPopupMenu(View v, final GroupEntity groupEntity) {
        // The menu is anchored to the long-pressed row.
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.CENTER);
        popupMenu.getMenuInflater().inflate(R.menu.menu_item, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu choices are ignored once the fragment is detached.
                if (listener != null) {
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            editGroup(groupEntity);
                            break;
                        case R.id.action_show:
                            listener.onShowRecipes(groupEntity.getId(), groupEntity.getTitle());
                            break;
                        case R.id.action_delete:
                            /**
                             * #Удаление группы рецептов
                             */
                            new MaterialDialog.Builder(getActivity())
                                    .content(String.format(getString(R.string.delete_group), groupEntity.getTitle()))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog materialDialog) {
                                            // Delete is soft: the row stays in the cache marked
                                            // to_delete = 1 and to_sync = 1, so the sync service
                                            // can pass the deletion to the server.
                                            ContentValues values = new ContentValues();

                                            values.put("to_delete", 1);
                                            values.put("to_sync", 1);
                                            values.put("time_update", System.currentTimeMillis());
                                            getActivity().getContentResolver().update(CacheContentProvider.URI_GROUP,
                                                    values,
                                                    "_id=?",
                                                    new String[]{String.valueOf(groupEntity.getId())});
                                            // The loader query leaves out rows marked to_delete,
                                            // so the group leaves the list.
                                            getActivity().getContentResolver().notifyChange(CacheContentProvider.URI_GROUP, null);

                                            SyncIntentService.startActionSync(getActivity());

                                            System.out.println(groupEntity.getId());
                                        }
                                    })
                                    .positiveText(R.string.action_delete)
                                    .negativeText(R.string.btn_cancel)
                                    .show();
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }
    //endregion

    @Override
    public void onItemLongClick(int position, View view) {
        // In the adapter's own callback the position is used as is.
        GroupEntity entity = adapter.getItemGroup(position);
        if (entity != null) {
            showPopupMenu(view, entity);
        }
    }

    /**
     * #Переход к фрагменту списка рецептов группы
     */
    @Override
    public void onItemClick(int position) {
        // Opening a group needs the listener; with no listener or no group at that position the
        // tap does nothing.
        if (listener != null) {
            GroupEntity entity = adapter.getItemGroup(position);
            if (entity != null) {
                listener.onShowRecipes(entity.getId(), entity.getTitle());
            }
        }
    }
}
