/*
 * Adds a typed handle to the host as OnRecipeFragmentListener, set on attach and cleared on
 * detach; the host must implement that interface as well.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.base;

import android.app.Activity;

import bz.kakaduapps.recipesmanager.ui.listener.OnRecipeFragmentListener;

public class BaseRecipeFragment extends BaseAddButtonFragment {

    protected OnRecipeFragmentListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnRecipeFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
