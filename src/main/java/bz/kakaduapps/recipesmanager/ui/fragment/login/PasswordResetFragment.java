/*
 * Password reset screen: the user enters an email, which is checked for shape and sent as request
 * id 12 to the reset endpoint through the base loader flow. When the server answers with status 1,
 * the host is told through onPasswordResetSuccess; other answers fall to the base class error
 * dialog.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.entity.request.PasswordResetRequest;
import bz.kakaduapps.recipesmanager.core.entity.response.PasswordResetResponse;
import bz.kakaduapps.recipesmanager.core.server.Request;
import bz.kakaduapps.recipesmanager.core.server.Response;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseLoginFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Fragment PasswordResetActivity
 */
public class PasswordResetFragment extends BaseLoginFragment implements View.OnClickListener {

    private EditText editEmail;

    public PasswordResetFragment() {
    }

    public static PasswordResetFragment newInstance() {
        return new PasswordResetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_password_reset, container, false);
        if (baseListener != null)
            baseListener.onSetTitle(getString(R.string.app_name), getString(R.string.title_login_password_reset));
        v.findViewById(R.id.btn_password_reset_send).setOnClickListener(this);
        editEmail = (EditText) v.findViewById(R.id.login_edit_email);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_password_reset_send:
                if (checkFieldsAndRegistration()) sendRequestPasswordReset();
                break;
        }
    }

    private boolean checkFieldsAndRegistration() {
        boolean result = false;
        Crouton.cancelAllCroutons();
        String email = editEmail.getText().toString();
        if (TextUtils.isEmpty(email))
            Crouton.makeText(getActivity(), R.string.error_empty_email, Style.ALERT).show();
        else if (email.contains(" "))
            Crouton.makeText(getActivity(), R.string.error_format_email, Style.ALERT).show();
        else {
            String[] emailParts = email.split("@");
            if (emailParts.length < 2 || !emailParts[1].contains(".") || emailParts[1].length() < 3)
                Crouton.makeText(getActivity(), R.string.error_format_email, Style.ALERT).show();
            else result = true;
        }
        return result;
    }

    @Override
    protected Request onCreateRequestForLoader(int id, Bundle data) {
        // The id is not consulted, since this fragment sends only id 12; the email is read back
        // from the bundle built by sendRequestPasswordReset.
        PasswordResetRequest passwordResetRequest = new PasswordResetRequest(data.getString("key_email", null));
        return new Request(RequestType.POST, PasswordResetResponse.class, passwordResetRequest, "https://recipes.example/password-reset", null);
    }

    @Override
    protected void onAnswerSuccess(@NonNull Response response, int requestId) {
        super.onAnswerSuccess(response, requestId);
        // The listener is null once the fragment has detached, so an answer arriving later
        // notifies nobody.
        if (listener != null) {
            PasswordResetResponse passwordResetResponse = (PasswordResetResponse) response.getAnswer();
            if (passwordResetResponse.status == 1)
                listener.onPasswordResetSuccess();
        }
    }

    private void sendRequestPasswordReset() {
        Bundle bundle = new Bundle();
        bundle.putString("key_email", editEmail.getText().toString());
        // Id 12 becomes the loader id, so pressing send again before an answer arrives restarts
        // the same loader rather than starting a second one.
        sendRequest(bundle, 12);
    }
}
