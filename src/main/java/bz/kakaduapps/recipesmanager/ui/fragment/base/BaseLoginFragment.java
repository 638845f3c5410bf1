/*
 * Adds a typed handle to the host as OnLoginFragmentListener, set on attach and cleared on detach;
 * the host must implement that interface as well.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.base;

import android.app.Activity;

import bz.kakaduapps.recipesmanager.ui.listener.OnLoginFragmentListener;

public class BaseLoginFragment extends BaseFragment {

    protected OnLoginFragmentListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnLoginFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
