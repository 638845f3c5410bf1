/*
 * Shows a splash screen that starts a background sync and animates fourteen items and then a title
 * into view. When the title's fade ends, it asks the host activity to enter the app. The host must
 * implement OnSplashFragmentListener: onAttach casts the activity to it, and onDetach clears the
 * reference so a late animation end does nothing.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.splash;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.server.SyncIntentService;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseFragment;
import bz.kakaduapps.recipesmanager.ui.listener.OnSplashFragmentListener;

public class SplashFragment extends BaseFragment implements Animator.AnimatorListener {

    private OnSplashFragmentListener listener;

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Called before inflating, so the sync runs alongside the animation rather than after it.
        // It is started again each time the view is recreated.
        SyncIntentService.startActionSync(getActivity());
        View v = inflater.inflate(R.layout.fragment_splash, container, false);

        // Start delays step by 100 ms, except the last item, which waits 1400 ms. It finishes at
        // 1400 + 250 = 1650 ms.
        initViewAnimate(v.findViewById(R.id.splash_item_1), 250, 0);
        initViewAnimate(v.findViewById(R.id.splash_item_2), 250, 100);
        initViewAnimate(v.findViewById(R.id.splash_item_3), 250, 200);
        initViewAnimate(v.findViewById(R.id.splash_item_4), 250, 300);
        initViewAnimate(v.findViewById(R.id.splash_item_5), 250, 400);
        initViewAnimate(v.findViewById(R.id.splash_item_6), 250, 500);
        initViewAnimate(v.findViewById(R.id.splash_item_7), 250, 600);
        initViewAnimate(v.findViewById(R.id.splash_item_8), 250, 700);
        initViewAnimate(v.findViewById(R.id.splash_item_9), 250, 800);
        initViewAnimate(v.findViewById(R.id.splash_item_10), 250, 900);
        initViewAnimate(v.findViewById(R.id.splash_item_11), 250, 1000);
        initViewAnimate(v.findViewById(R.id.splash_item_12), 250, 1100);
        initViewAnimate(v.findViewById(R.id.splash_item_13), 250, 1200);
        initViewAnimate(v.findViewById(R.id.splash_item_14), 250, 1400);

        // Only the title gets this fragment as its listener. It fades from 1500 ms to 3000 ms,
        // ending after every item, so its end triggers entry into the app.
        View title = v.findViewById(R.id.splash_item_15);
        title.setAlpha(0f);
        title.animate()
                .setListener(this)
                .alpha(1f)
                .setDuration(1500)
                .setStartDelay(1500);

        return v;
    }

    /**
     * Hides and collapses the view first, so it doesn't show at full size during its start delay.
     * It then fades in, grows to full size and rotates to 720 degrees (two turns) over the given
     * duration.
     */
    private void initViewAnimate(View v, long duration, long delay) {
        v.setAlpha(0f);
        v.setScaleX(0f);
        v.setScaleY(0f);
        v.animate()
                .alpha(1f)
                .rotation(720f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(duration)
                .setStartDelay(delay);
    }

    /**
     * Empty, because only the end of the animation matters here.
     */
    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the splash listener.
        listener = (OnSplashFragmentListener) activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The animation can end after the fragment has detached, so the call is skipped once the
        // listener is cleared.
        if (listener != null) {
            listener.onEnterApp();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
