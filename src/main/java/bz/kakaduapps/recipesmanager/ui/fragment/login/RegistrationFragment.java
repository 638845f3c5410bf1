/*
 * Shows the sign-up form and turns it into a registration request. Pressing the register button or
 * the keyboard done action runs checkFieldsAndRegistration, and only if every field passes does
 * sendRequestLogin pack the email, password, device id and name into a Bundle for the inherited
 * sendRequest. The same keys are read back in onCreateRequestForLoader to build a POST whose
 * answer is parsed as a LoginResponse. onAnswerSuccess seeds the example recipes, logs an e-mail
 * sign-up and passes the token to the listener, but only when the token is non-null.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import bz.kakaduapps.recipesmanager.R;
import bz.kakaduapps.recipesmanager.core.RMApp;
import bz.kakaduapps.recipesmanager.core.entity.request.RegistrationRequest;
import bz.kakaduapps.recipesmanager.core.entity.response.LoginResponse;
import bz.kakaduapps.recipesmanager.core.server.Request;
import bz.kakaduapps.recipesmanager.core.server.Response;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;
import bz.kakaduapps.recipesmanager.core.utils.Utils;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseLoginFragment;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Фрагмент регистрации
 */
public class RegistrationFragment extends BaseLoginFragment implements View.OnClickListener {

    /**
     * Assigned in onCreateView and read by the validation and send methods, so those methods must
     * not run before the view exists.
     */
    private EditText editLogin,
            editPsw,
            editName,
            editPswRepeat;

    public static RegistrationFragment newInstance() {
        return new RegistrationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration, container, false);

        // The title is set only when a base listener is attached; otherwise the view is still
        // built without it.
        if (baseListener != null) {
            baseListener.onSetTitle(getString(R.string.app_name), getString(R.string.title_login_registration));
        }

        v.findViewById(R.id.btn_login_registration).setOnClickListener(this);
        v.findViewById(R.id.btn_login_enter).setOnClickListener(this);
        v.findViewById(R.id.btn_login_skip).setOnClickListener(this);

        editLogin = ((EditText) v.findViewById(R.id.login_edit_email));
        editPsw = ((EditText) v.findViewById(R.id.login_edit_psw));
        editName = ((EditText) v.findViewById(R.id.login_edit_name));
        editPswRepeat = ((EditText) v.findViewById(R.id.login_edit_psw_repeat));
        // The done action on the last field repeats the register button's validate-then-send path,
        // so the user can submit from the keyboard.
        editPswRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Only an action id of 666 or IME_ACTION_DONE submits; any other id is
                    // consumed without doing anything, because the method always returns true.
                    if (actionId == 666 || actionId == EditorInfo.IME_ACTION_DONE) {
                        if (checkFieldsAndRegistration()) {
                            sendRequestLogin();
                        }
                    }
                } catch (Exception e) {
                    // Any exception from validation or sending is reported to Crashlytics and
                    // swallowed, so a failure here never crashes the screen.
                    Crashlytics.logException(e);
                }
                return true;
            }
        });

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_registration:
                if (checkFieldsAndRegistration()) {
                    sendRequestLogin();
                }
                break;
            case R.id.btn_login_enter:
                listener.onEnterApp();
                break;
            // Skip enters the app without an account: it seeds the example recipes, records a
            // successful "Skip" sign-up and calls onEnterApp(true).
            case R.id.btn_login_skip:
                RMApp.initExampleRecipes(getActivity());
                Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Skip").putSuccess(true));
                listener.onEnterApp(true);
                break;
            default:
                break;
        }
    }

    /**
     * Проверяем введенные пользователем данные, при ошибке показываем сообщение
     */
    private boolean checkFieldsAndRegistration() {
        // Stays false unless every check below passes, so the caller sends nothing when there is
        // any error.
        boolean check = false;
        // Clears earlier alerts first so only the message for the first failing check is on
        // screen; the checks run in the order email, name, password, repeat.
        Crouton.cancelAllCroutons();

        String email = editLogin.getText().toString();

        if (TextUtils.isEmpty(email)) {
            Crouton.makeText(getActivity(), R.string.error_empty_email, Style.ALERT).show();
        } else if (email.contains(" ")) {
            Crouton.makeText(getActivity(), R.string.error_format_email, Style.ALERT).show();
        } else {
            String[] emailParts = email.split("@");
            if (emailParts.length < 2 || !emailParts[1].contains(".") || emailParts[1].length() < 3) {
                Crouton.makeText(getActivity(), R.string.error_format_email, Style.ALERT).show();
            } else {
                String name = editName.getText().toString();
                // Any name shorter than 3 characters, including an empty one, is rejected with the
                // empty-name message.
                if (name.length() < 3) {
                    Crouton.makeText(getActivity(), R.string.error_empty_name, Style.ALERT).show();
                } else {
                    String psw = editPsw.getText().toString();
                    // Passwords under 3 characters are rejected.
                    if (TextUtils.isEmpty(psw) || psw.length() < 3) {
                        Crouton.makeText(getActivity(), R.string.error_empty_psw, Style.ALERT).show();
                    } else {
                        String psw2 = editPswRepeat.getText().toString();
                        // The repeat must match exactly, with case counted.
                        if (!psw.equals(psw2)) {
                            Crouton.makeText(getActivity(), R.string.error_empty_psw_equals, Style.ALERT).show();
                        } else {
                            check = true;
                        }
                    }
                }
            }
        }
        return check;
    }

    /**
     * сформируем объект запроса на основании введенных пользователем данных для дальнейшей отправки его на сервер
     */
    @Override
    protected Request onCreateRequestForLoader(int id, Bundle args) {
        // Each key must match one written in sendRequestLogin; a missing key gives null for that
        // field.
        RegistrationRequest registrationRequest = new RegistrationRequest(args.getString("key_email", null),
                args.getString("key_psw", null),
                args.getString("key_dev_id", null),
                args.getString("key_name", null));
        return new Request(RequestType.POST, LoginResponse.class, registrationRequest, "https://api.service.example/register", null);
    }

    @Override
    protected void onAnswerSuccess(@NonNull Response response, int id) {
        super.onAnswerSuccess(response, id);
        if (listener != null) {
            LoginResponse loginResponse = (LoginResponse) response.getAnswer();
            // A success answer without a token does not enter the app.
            if (loginResponse.getToken() != null) {
                RMApp.initExampleRecipes(getActivity());
                Answers.getInstance().logSignUp(new SignUpEvent().putMethod("E-mail").putSuccess(true));
                listener.onEnterApp(loginResponse.getToken());
            }
        }
    }

    /**
     * Reads the fields again at send time rather than reusing the values that were validated, so
     * the checks and the request see the same text only because both run in the same call.
     */
    private void sendRequestLogin() {
        Bundle bundle = new Bundle();
        bundle.putString("key_email", editLogin.getText().toString());
        bundle.putString("key_psw", editPsw.getText().toString());
        bundle.putString("key_dev_id", Utils.getDevId(getActivity()));
        bundle.putString("key_name", editName.getText().toString());
        sendRequest(bundle, 11);
    }
}
