/*
 * Login screen that prefills email and password from prefs, checks that the email is present and
 * well formed and the password non-empty, then sends both through ApiCalls.loginApi. The server's
 * reply text is matched against known messages. A success reply stores the email and a logged-in
 * flag, returns RESULT_OK and finishes. A back press returns RESULT_CANCELED.
 */
package weldator.com.advancesmsapp.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.apache.commons.lang3.StringUtils;

import weldator.com.advancesmsapp.R;
import weldator.com.modem.network.Api;
import weldator.com.modem.network.ApiCalls;
import weldator.com.modem.network.models.Users;

/**
 * Login screen: validates the entered credentials and logs the user in through the API.
 */
public class LoginActivity extends BaseActivity {
    private EditText email, password;
    private InputMethodManager inputService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Kept so the focus listener can force the soft keyboard open.
        inputService = (InputMethodManager) super.getSystemService(INPUT_METHOD_SERVICE);
        findIds();
    }

    // finding id's
    private void findIds() {
        email = findViewById(R.id.loginEmail);
        password = findViewById(R.id.loginPassword);
        password.setOnFocusChangeListener(focus);
        email.setOnFocusChangeListener(focus);
        findViewById(R.id.loginBtn).setOnClickListener(v -> login());
        // Prefills from stored values so the user need not retype them.
        email.setText(prefs.getEmail());
        password.setText(prefs.getPassword());

    }

    // login method for validating the user
    private void login() {
        if (!validate()) return;
        // The email is saved before the request, so it is remembered even when the login fails.
        prefs.setEmail(getText(email));
        apiCall(getText(email), getText(password));

    }

    // api call hitting the server
    private void apiCall(String email, String password) {
        ApiCalls apiCalls = new ApiCalls(Api.getApiService(), this);
        apiCalls.loginApi(email, password, new ApiCalls.ApiResult() {
            @Override
            public void onResult(String s) {
                Log.e("LoginResult","LoginResult : "+s);
                // Checks run in order and the first match wins. The final "Ok" test ignores case,
                // so "OK" and "ok" both count as success, as does any reply containing those two
                // letters in sequence.
                if (s.contains("Incorrect Email ID/Password.")) {
                    toast("Incorrect Email ID/Password");
                } else if (s.contains("Not Register")) {
                    toast("User not registered");
                } else if (StringUtils.containsIgnoreCase(s, "Ok")) {
                    LoginSuccess(email);
                } else {
                    toast("Unknown error occurred");
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                toast("Error while Logging In");
            }
        });
    }

    /**
     * Builds a Users with a null id, the given email as passcode owner, an empty active code and a
     * fixed website value.
     */
    private Users getLoginUser(String email, String password) {
        Users users = new Users();
        users.setId(null);
        users.setEmail(email);
        users.setPasscode(password);
        users.setActivecode("");
        users.setWebsite("Acmetech");
        return users;
    }


    /**
     * shows the soft keyboard when a field gains focus
     */
    private View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // SHOW_FORCED opens the keyboard even when the focus change did not come from a
                // touch.
                inputService.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        }
    };

    /**
     * Stores the email and the logged-in flag, then returns RESULT_OK to the caller and closes the
     * screen.
     */
    private void LoginSuccess(String  email) {
        toast("Success");
        prefs.setEmail(email);
        prefs.setLogin(true);
        setResult(RESULT_OK, new Intent());
        finish();
    }


    /**
     * * client side validation for entered data
     * @return true if validated else false
     */
    private boolean validate() {
        // Fields are checked in order, email presence, then email format, then password; the first
        // failing field gets the error and the focus.
        if (getText(email).isEmpty()) {
            email.setError("Email empty");
            email.requestFocus();
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(getText(email)).matches()) {
            email.setError("Invalid email");
            email.requestFocus();
            return false;
        } else if (getText(password).isEmpty()) {
            password.setError("Password empty");
            password.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * * gets entered text from edit texts
     * @param editText parameter for which u want to get entered text
     * @return string format entered data
     */
    private String getText(EditText editText) {
        // Trimmed, so a password or email of spaces alone counts as empty.
        return editText.getText().toString().trim();
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_CANCELED so the caller can tell a back press from a successful login.
        setResult(RESULT_CANCELED, new Intent());
        finish();

    }

}
