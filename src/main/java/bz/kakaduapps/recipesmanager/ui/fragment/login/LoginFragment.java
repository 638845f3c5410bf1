/*
 * Login screen offering email and password sign-in, Facebook sign-in, skipping into the app with
 * example recipes, and links to registration and password reset. Email login validates the fields,
 * packs them with the device id into a bundle and sends request id 10. A successful Facebook login
 * sends its access token as request id 11. onCreateRequestForLoader turns either bundle into a
 * POST login request, and onAnswerSuccess hands the returned token to the host; navigation actions
 * go to the host through OnLoginFragmentListener.
 */
package bz.kakaduapps.recipesmanager.ui.fragment.login;

import android.content.Intent;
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
import bz.kakaduapps.recipesmanager.core.entity.request.LoginRequest;
import bz.kakaduapps.recipesmanager.core.entity.response.LoginResponse;
import bz.kakaduapps.recipesmanager.core.server.Request;
import bz.kakaduapps.recipesmanager.core.server.Response;
import bz.kakaduapps.recipesmanager.core.server.enums.RequestType;
import bz.kakaduapps.recipesmanager.core.utils.Utils;
import bz.kakaduapps.recipesmanager.ui.fragment.base.BaseLoginFragment;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;

/**
 * Fragment LoginActivity
 */
public class LoginFragment extends BaseLoginFragment implements View.OnClickListener {

    private CallbackManager callbackManager;
    private EditText editLogin;
    private EditText editPsw;

    public LoginFragment() {
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The callback manager is created along with the view, and onActivityResult forwards
        // results to it so that the Facebook callback below can fire.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token and device id go under the keys that onCreateRequestForLoader reads
                // for any request id other than 10.
                Bundle bundle = new Bundle();
                bundle.putString("key_dev_id", Utils.getDevId(getActivity()));
                bundle.putString("facebook_token", loginResult.getAccessToken().getToken());
                sendRequest(bundle, 11);
            }

            // Cancel and error are ignored, leaving the user on this screen with no message.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });


        View v = inflater.inflate(R.layout.fragment_login, container, false);
        if (baseListener != null)
            baseListener.onSetTitle(getString(R.string.app_name), getString(R.string.title_login_main));
        v.findViewById(R.id.btn_login_enter).setOnClickListener(this);
        v.findViewById(R.id.btn_login_skip).setOnClickListener(this);
        v.findViewById(R.id.btn_login_registration).setOnClickListener(this);
        v.findViewById(R.id.btn_facebook_login).setOnClickListener(this);
        v.findViewById(R.id.btn_password_reset).setOnClickListener(this);
        editLogin = (EditText) v.findViewById(R.id.login_edit_email);
        editPsw = (EditText) v.findViewById(R.id.login_edit_psw);
        editPsw.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any failure while validating or sending is logged to Crashlytics instead of
                // crashing, and returning true consumes the editor action in every case.
                try {
                    // 666 - собственный imeActionId поля пароля
                    if (actionId == 666 || actionId == EditorInfo.IME_ACTION_DONE) {
                        if (checkFields()) sendRequestLogin();
                    }
                } catch (Exception e) {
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
            case R.id.btn_login_enter:
                if (checkFields()) sendRequestLogin();
                break;
            case R.id.btn_password_reset:
                listener.onPasswordReset();
                break;
            case R.id.btn_login_registration:
                listener.onRegistration();
                break;
            case R.id.btn_facebook_login:
                // Starts the Facebook flow from this fragment, so its result comes back through
                // onActivityResult below.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.btn_login_skip:
                // Skipping seeds the example recipes before entering the app, and passes true to
                // onEnterApp instead of a token.
                RMApp.initExampleRecipes(getActivity());
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Skip")
                        .putSuccess(true));

                listener.onEnterApp(true);
                break;
        }
    }

    private boolean checkFields() {
        boolean result = false;
        Crouton.cancelAllCroutons();
        String email = editLogin.getText().toString();
        if (TextUtils.isEmpty(email))
            Crouton.makeText(getActivity(), R.string.error_empty_email, Style.ALERT).show();
        else if (email.contains(" "))
            Crouton.makeText(getActivity(), R.string.error_format_email, Style.ALERT).show();
        else {
            String[] emailParts = email.split("@");
            if (emailParts.length < 2 || !emailParts[1].contains(".") || emailParts[1].length() < 3) {
                Crouton.makeText(getActivity(), R.string.error_format_email, Style.ALERT).show();
            } else {
                String psw = editPsw.getText().toString();
                if (TextUtils.isEmpty(psw) || psw.length() < 3)
                    Crouton.makeText(getActivity(), R.string.error_empty_psw, Style.ALERT).show();
                else result = true;
            }

        }
        return result;
    }

    @Override
    protected Request onCreateRequestForLoader(int id, Bundle data) {
        LoginRequest loginRequest;
        // Id 10 comes only from sendRequestLogin; every other id, here 11 from the Facebook
        // callback, is built with the token constructor.
        if (id == 10) {
            loginRequest = new LoginRequest(data.getString("key_email", null),
                    data.getString("key_psw", null), data.getString("key_dev_id", null));
        } else {
            loginRequest = new LoginRequest(data.getString("facebook_token", null), data.getString("key_dev_id", null));
        }
        // The response body is parsed into LoginResponse, which onAnswerSuccess casts back.
        return new Request(RequestType.POST, LoginResponse.class, loginRequest, "https://recipes.example/login", null);
    }

    @Override
    protected void onAnswerSuccess(@NonNull Response response, int requestId) {
        // Reached only for status 1; without a token the host is not told and nothing is shown.
        super.onAnswerSuccess(response, requestId);
        if (listener != null) {
            LoginResponse loginResponse = (LoginResponse) response.getAnswer();
            if (loginResponse.getToken() != null) {
                listener.onEnterApp(loginResponse.getToken());
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("E-mail")
                        .putSuccess(true));
            }
        }
    }

    private void sendRequestLogin() {
        Bundle bundle = new Bundle();
        bundle.putString("key_email", editLogin.getText().toString());
        bundle.putString("key_psw", editPsw.getText().toString());
        bundle.putString("key_dev_id", Utils.getDevId(getActivity()));
        sendRequest(bundle, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Facebook SDK finish its login and call the callback registered in
        // onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
