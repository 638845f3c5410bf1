/*
 * Base activity for the app's screens. onCreate inflates the layout a subclass names through
 * onSetContentViewRes, sets up the optional toolbar and paints the root view's background, and
 * onSwitchFragment places fragments into the content container. Every activity start and finish
 * gets the same pair of page animations. Back-stack changes are listened to only between onResume
 * and onPause, and they swap the toolbar's navigation icon and click handler. Subclasses must
 * implement onClick, which receives toolbar navigation clicks.
 */
package bz.kakaduapps.recipesmanager.ui.activity.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.ui.FastBackgroundDrawable;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public abstract class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener {
    /**
     * Toolbar
     */
    protected Toolbar toolbar;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returns true without inflating anything, so the menu is shown with only what an
        // overriding subclass adds.
        return true;
    }

    /**
     * Переключение фрагмента
     *
     * @param fragment  фрагмент который добавляем
     * @param whithBack добавлять ли в стэк
     * @param animation анимация или нет
     */
    protected void onSwitchFragment(Fragment fragment, boolean whithBack, boolean animation) {
        // Defaults to replacing the current fragment rather than adding on top of it.
        onSwitchFragment(fragment, whithBack, true, animation);
    }

    protected void onSwitchFragment(Fragment fragment, boolean whithBack, boolean replace, boolean animation) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction tr = fm.beginTransaction();
        // Without back navigation the whole back stack is cleared first: a null name with
        // POP_BACK_STACK_INCLUSIVE pops every entry, so the new fragment becomes the root screen.
        if (!whithBack) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (animation) {
            // The same two animations serve enter/exit and the pop-enter/pop-exit played when the
            // back stack is popped.
            tr.setCustomAnimations(R.anim.page_activity_in, R.anim.page_activity_out, R.anim.page_activity_in, R.anim.page_activity_out);
        }
        if (replace) {
            // Replace removes the fragments already in R.id.content_view, while add stacks the new
            // one over them and leaves the old ones in place.
            tr.replace(R.id.content_view, fragment);
        } else {
            tr.add(R.id.content_view, fragment);
        }
        if (whithBack) {
            tr.addToBackStack(null);
        }
        tr.commit();
        // Pending Crouton messages are cancelled so none from the previous screen appear over the
        // new fragment.
        Crouton.cancelAllCroutons();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so back-stack changes made while paused do not reach
        // onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must come directly after finish or startActivity to replace
        // the default transition, hence the call after super.
        overridePendingTransition(R.anim.page_activity_in, R.anim.page_activity_out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.page_activity_in, R.anim.page_activity_out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.page_activity_in, R.anim.page_activity_out);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be set before the lookups below. It may omit R.id.toolbar, in
        // which case toolbar stays null and the toolbar uses below check for that.
        setContentView(onSetContentViewRes());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        initToolbar(toolbar);

        try {
            final FastBackgroundDrawable d = new FastBackgroundDrawable(getResources().getDrawable(R.drawable.fill_background_main_4));
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                findViewById(R.id.root_view).setBackgroundDrawable(d);
            } else {
                findViewById(R.id.root_view).setBackground(d);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Установка контента
     *
     * @return id контента
     */
    protected abstract int onSetContentViewRes();

    private void initToolbar(Toolbar toolbar) {
        // Until the first back-stack change, navigation clicks go to onClick even with an empty
        // stack.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_launcher);
            toolbar.setNavigationOnClickListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackStackChanged() {
        if (toolbar != null) {
            // With entries on the stack, navigation clicks go to onClick and the current icon is
            // kept. With an empty stack, the launcher icon is restored and clicks are ignored.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                toolbar.setNavigationOnClickListener(this);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_launcher);
                toolbar.setNavigationOnClickListener(null);
            }
        }
    }

}
