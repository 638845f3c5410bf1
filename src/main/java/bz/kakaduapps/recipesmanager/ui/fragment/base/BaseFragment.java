/*
 * Runs server requests through the loader framework and turns their responses into success, error
 * or dialog callbacks. sendRequest shows progress and restarts the loader keyed by the request id,
 * and onCreateLoader asks the subclass for the Request to send. When the loader finishes, the
 * response is classified and the loader destroyed. The host activity must implement
 * OnBaseFragmentListener, which supplies the progress indicator and titles.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.loader.ServerLoader;
import bz.kakaduapps.recipesmanager.core.server.Request;
import bz.kakaduapps.recipesmanager.core.server.Response;
import bz.kakaduapps.recipesmanager.ui.listener.OnBaseFragmentListener;

import com.afollestad.materialdialogs.MaterialDialog;

public abstract class BaseFragment extends Fragment {
    protected OnBaseFragmentListener baseListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, this cast throws ClassCastException at
        // attach time.
        baseListener = (OnBaseFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        baseListener = null;
        super.onDetach();
    }

    protected void sendRequest(Bundle data, int requestId) {
        baseListener.onShowProgress(true);
        // restartLoader drops any pending loader with the same id, so repeating a request id
        // replaces the earlier request rather than queueing it.
        getLoaderManager().restartLoader(requestId, data, loaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Response> loaderCallbacks = new LoaderManager.LoaderCallbacks<Response>() {

        @Override
        public Loader<Response> onCreateLoader(int id, Bundle args) {
            return new ServerLoader(getActivity(), onCreateRequestForLoader(id, args));
        }

        @Override
        public void onLoadFinished(Loader<Response> loader, Response data) {
            BaseFragment.this.onLoadFinished(loader, data);
            // Destroying the loader once its result is handled keeps the loader manager from
            // delivering the same response again.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<Response> loader) {
            if (baseListener != null)
                baseListener.onShowProgress(false);
        }
    };

    /**
     * Subclasses that send requests must override this; the default null is passed straight to
     * ServerLoader.
     */
    protected Request onCreateRequestForLoader(int requestId, Bundle data) {
        return null;
    }

    protected void onLoadFinished(Loader<Response> loader, Response data) {
        baseListener.onShowProgress(false);
        // A null response, a non-200 HTTP code or a missing answer body all yield the generic
        // no-answer error; otherwise status 1 counts as success and any other status as a server
        // error.
        if (data == null || data.getCodeAnswer() != 200 || data.getAnswer() == null) showError(getString(R.string.server_error_no_answer));
        else {
            if (data.getAnswer().status == 1) onAnswerSuccess(data, loader.getId());
            else onAnswerError(data, loader.getId());
        }

    }

    protected void onAnswerSuccess(@NonNull Response response, int requestId){}

    protected void onAnswerError(@NonNull Response response, int requestId) {
        showError(TextUtils.isEmpty(response.getAnswer().error) ? getString(R.string.server_error_empty) : response.getAnswer().error);
    }

    protected void showError(@NonNull String error) {
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).positiveText("OK").content(error).build();
        dialog.show();
    }
}
