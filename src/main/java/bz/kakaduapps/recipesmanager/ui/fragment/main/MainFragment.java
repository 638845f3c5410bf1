/*
 * Home screen that routes its buttons to the host activity and switches between logged-in and
 * logged-out layouts. A non-empty saved user token means logged in: the logout button is shown and
 * wired, and the registration panel is hidden. Otherwise logout is hidden and the panel is shown.
 * The panel is drawn off-screen at first and onResume moves it into place, animating it when a
 * notification is due. Registration opens LoginActivity with request code 765, and
 * onActivityResult then checks the token again, switching the layout and starting a sync once a
 * token exists.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.SpHelper;
import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;
import bz.kakaduapps.recipesmanager.ui.activity.LoginActivity;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnMainFragmentListener;

public class MainFragment extends BaseFragment implements View.OnClickListener {

    private OnMainFragmentListener listener;
    private View registrationView;
    /**
     * Set to the panel's measured height once layout has run, through the posted Runnable below.
     */
    int height;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnMainFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        if (baseListener != null) {
            baseListener.onSetTitle(getString(R.string.app_name), "");
        }

        v.findViewById(R.id.btn_main_about).setOnClickListener(this);
        registrationView = v.findViewById(R.id.registration_group);
        // Starts the panel 1000 px below its place so onResume can slide it up to 0.
        registrationView.setTranslationY(1000);
        // Posted so it runs after layout, when getHeight returns the measured size instead of 0.
        registrationView.post(new Runnable() {
            @Override
            public void run() {
                height = registrationView.getHeight();
            }
        });
        if (!TextUtils.isEmpty(SpHelper.getUserToken(getActivity()))) {
            // The logout click listener is attached only when a token exists; in the other branch
            // the button is hidden.
            v.findViewById(R.id.btn_main_logout).setOnClickListener(this);
            registrationView.setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.btn_main_logout).setVisibility(View.GONE);
            registrationView.setVisibility(View.VISIBLE);
        }

        v.findViewById(R.id.btn_main_recipes).setOnClickListener(this);
        v.findViewById(R.id.btn_main_registration).setOnClickListener(this);


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a notification is due and more than 1000 ms have passed since the last one, the
        // panel slides up over one second and the time is saved; for example, a resume 400 ms
        // after the last slide jumps straight to 0. Every branch leaves the panel at translation
        // 0.
        if (registrationView != null && SpHelper.isNeedNotification(getActivity())) {
            if (System.currentTimeMillis() - SpHelper.getLastTimeNotification(getActivity()) > 1000) {
                registrationView.animate().translationY(0).setDuration(1000);
                SpHelper.saveLastTimeNotification(getActivity());
            } else {
                registrationView.setTranslationY(0);
            }
        } else if (registrationView != null) {
            registrationView.setTranslationY(0);
        }
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the registration request code and only when the result carries an Intent;
        // the result code itself is not checked.
        if (requestCode == 765 && data != null) {
            // Without a view there are no buttons to update, so nothing is done.
            if (getView() != null) {
                if (!TextUtils.isEmpty(SpHelper.getUserToken(getActivity()))) {
                    View btnLogout = getView().findViewById(R.id.btn_main_logout);
                    btnLogout.setOnClickListener(this);
                    btnLogout.setVisibility(View.VISIBLE);
                    registrationView.setVisibility(View.GONE);
                    // Syncs right after login so the account's data can be fetched.
                    SyncIntentService.startActionSync(getActivity());
                } else {
                    getView().findViewById(R.id.btn_main_logout).setVisibility(View.GONE);
                    registrationView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while no listener is set.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_main_about:
                    listener.onShowAbout();
                    break;
                case R.id.btn_main_recipes:
                    listener.onShowGroups();
                    break;
                case R.id.btn_main_logout:
                    listener.onLogout();
                    break;
                case R.id.btn_main_registration:
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("restart", true);
                    // Request code 765 ties this launch to the check in onActivityResult.
                    startActivityForResult(intent, 765);
                    break;
                default:
                    break;
            }
        }
    }
}
