/*
 * Concrete base that inflates R.layout.activity_fragment and implements the fragment callbacks: a
 * title and subtitle go to the toolbar, and a progress view is shown or hidden.
 */
package bz.kakaduapps.recipesmanager.ui.activity.base;

import android.os.Bundle;
import android.view.View;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.ui.listener.OnBaseFragmentListener;

/**
 * Базовая Activity c имеет header, body
 */
public abstract class BaseFragmentContentActivity extends BaseActivity implements OnBaseFragmentListener {

    /**
     * {@inheritDoc}
     */
    @Override
    protected int onSetContentViewRes() {
        return R.layout.activity_fragment;
    }

    /**
     * Индикатор загрузки
     */
    protected View progress;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after BaseActivity.onCreate has set the content view, so the lookup
        // works here. The field stays null if the layout has no such view, and onShowProgress
        // checks for that.
        progress = findViewById(R.id.view_progress);
    }

    @Override
    public void onSetTitle(String title, String subtitle) {
        if (toolbar != null) {
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public void onShowProgress(boolean isShow) {
        if (progress != null) {
            progress.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }
}
