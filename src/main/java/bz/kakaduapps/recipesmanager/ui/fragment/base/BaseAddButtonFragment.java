package bz.kakaduapps.recipesmanager.ui.fragment.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;

/**
 * Hides the add button while the list scrolls and brings it back when scrolling stops; subclasses
 * must set btnAdd before scroll events arrive.
 */
public abstract class BaseAddButtonFragment extends BaseFragment implements AbsListView.OnScrollListener {

    protected View btnAdd;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When idle the button returns quickly in 250 ms; while scrolling it leaves more slowly in
        // 500 ms, moving up by its own height.
        if(scrollState == SCROLL_STATE_IDLE)
            btnAdd.animate().translationY(0).scaleX(1).scaleY(1).setDuration(250).start();
        else
            btnAdd.animate().translationY(-btnAdd.getHeight()).scaleX(0.5f).scaleY(0.5f).setDuration(500).start();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
}
