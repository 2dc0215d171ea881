/*
 * Runs a two-stage sign-in screen. Tapping the login button validates the two text fields and
 * sends an HTTP login request. A successful reply is stored in GlobalDataStore. Its account and
 * usersig are then passed to ILiveLoginManager, and only when that second login also succeeds does
 * the menu activity open. Every failure path ends in loginFailed, which hides the progress bar,
 * shows the message and makes the button tappable again.
 */
package com.caldeno.minimeeting4android2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions in checkPermission.
     */
    int REQUEST_PHONE_PERMISSIONS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        
        setContentView(R.layout.login);

        // The permission request is asynchronous, so app initialisation and button setup below
        // continue without waiting for the user's answer.
        checkPermission();

        // 初始化应用。
        InitBusinessHelper.initApp(getApplicationContext());



        // 注册按钮响应事件。
        Button loginBtn = (Button)findViewById(R.id.button_login);
        // Each tap runs startLogin, which is the only entry point into the login chain.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startLogin();
            }
        });

        // Puts the screen into its idle state: button tappable, progress bar hidden, error text
        // empty.
        enableLoginBtn();
        stopLoadingAnimation();
        clearErrorDescription();

    }

    /**
     * Fills both input fields with fixed sample credentials.
     */
    private void setTestAccount() {
        ((TextView)findViewById(R.id.editText_username)).setText( "tester@mail.example");

        ((EditText)findViewById(R.id.editText_pwd)).setText("TEST_PASSWORD_PLACEHOLDER");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs every time the screen becomes visible again, for example when returning from the
        // menu, so a previously typed password is never shown again.
        clearPwd();
    }

    /**
     * The empty body without a super call swallows the Back key, so Back does nothing on this
     * screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The null check lets this run safely even if the layout lacks the password field.
     */
    void clearPwd() {
        EditText pwdTextField = (EditText)findViewById(R.id.editText_pwd);
        if (pwdTextField != null) {
            pwdTextField.setText("");
        }
    }

    /**
     * The UI is put into its busy state before the request starts, so the spinner shows and extra
     * taps are ignored for the whole time the request is in flight.
     */
    void startLogin() {
        clearErrorDescription();
        startLoadingAnimation();
        disableLoginBtn();
        performLogin();
    }

    /**
     * Called from the ILiveLoginManager success callback. It re-enables the button after starting
     * the menu, so the login screen is usable if the user comes back to it.
     */
    void loginSucc() {
        stopLoadingAnimation();
        presentMenu();
        enableLoginBtn();
    }

    /**
     * Shared end point for every error path: validation, HTTP, application error, exception and
     * the ILive login error.
     */
    void loginFailed(String errMsg) {
        stopLoadingAnimation();
        showErrorDescription(errMsg);
        enableLoginBtn();
    }

    void startLoadingAnimation() {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
    }

    void stopLoadingAnimation() {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * setClickable(false) keeps the button visible but ignores taps, so a second login can't start
     * while one is running; only loginSucc and loginFailed undo this.
     */
    void disableLoginBtn() {
        Button btn = (Button)findViewById(R.id.button_login);
        btn.setClickable(false);
    }

    void enableLoginBtn() {

        Button btn = (Button)findViewById(R.id.button_login);
        btn.setClickable(true);

    }

    void presentMenu() {
        // The target activity is resolved by this action string, not by a class, so it must match
        // an intent filter declared for the menu activity.
        Intent intent = new Intent("com.minimeeting4android.menuActivity");
        startActivity(intent);
    }

    void clearErrorDescription() {
        TextView tv = (TextView)findViewById(R.id.textView_errorMessage);
        tv.setText("");
    }

    /**
     * A null description falls back to the generic failure string; an empty string is shown as is.
     */
    void showErrorDescription(String desc) {
        if (desc == null) {
            desc = getString(R.string.loginFailedForUnknownReason);
        }
        TextView tv = (TextView)findViewById(R.id.textView_errorMessage);
        if (tv != null) {
            tv.setText(desc);
        }
    }

    /**
     * Validates input, builds the login URL and sends it; the callback fills GlobalDataStore and
     * hands over to httpLoginReqSucc. A missing or empty field fails at once and sends no request.
     */
    void performLogin() {
        String username = getUsername();

        if (username == null) {
            loginFailed(getString(R.string.invalidUsername));
            return;
        }
        // The account name is lowercased before sending, for example "Alice@Mail" becomes
        // "alice@mail".
        username = username.toLowerCase();

        final String password = getPassword();
        if (password == null) {
            loginFailed(getString(R.string.invalidPassword));
            return;
        }

        // The username is URL-encoded, and the password is sent only after it has passed through
        // CRCUtils.getMD532Of, not as typed.
        String req = Constants.serverUrl() + "/api/user/login.json?account=" + Uri.encode(username)+"&password=" + CRCUtils.getMD532Of(password);
        IHttpResponseCallback callback = new IHttpResponseCallback() {
            @Override
            public void onHttpRequestSucc(Object data) {
                // The reply is parsed as SelfAccount and cached before the second stage, because
                // httpLoginReqSucc reads it back from GlobalDataStore.
                SelfAccount selfAcc = (SelfAccount)data;
                GlobalDataStore.selfAccountData.setCache(selfAcc);
                // The plain typed password is kept in GlobalDataStore for use elsewhere in the
                // app.
                GlobalDataStore.pwd = password;
                httpLoginReqSucc();
            }

            @Override
            public void onAppError(int errCode, String errDesc) {
                loginFailed(CRCUtils.formatAppErrorDescription(errCode, errDesc));
            }

            @Override
            public void onHttpRequestFailed(int code, String des) {
                loginFailed(CRCUtils.formatHttpErrorDescription(code, des));
            }

            @Override
            public void onHttpRequestWithException(Exception e) {
                // String concatenation turns the exception into its toString text, so it can't be
                // null here.
                loginFailed(""+e);
            }
        };
        HaibinHttpRequestHelper httpReq = new HaibinHttpRequestHelper(req, SelfAccount.class, callback);
        httpReq.go();
    }

    /**
     * Second login stage. It uses the account and usersig from the cached HTTP reply, and only the
     * ILive success callback reaches loginSucc.
     */
    void httpLoginReqSucc() {
        SelfAccount account = GlobalDataStore.selfAccountData.getCache();
        ILiveLoginManager.getInstance().iLiveLogin(
                account.getData().getAccount(),
                account.getData().getUsersig(),
                new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        loginSucc();
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        loginFailed(CRCUtils.formatErrorDescription(module, errCode, errMsg));
                    }
                });
    }

    /**
     * Returns null both when the field is missing and when it is empty, so performLogin handles
     * the two cases the same way. Whitespace is not trimmed.
     */
    String getUsername() {
        EditText tv = (EditText)findViewById(R.id.editText_username);
        if (tv == null) {
            return null;
        }

        String tmp = tv.getText().toString();

        if ("".equals(tmp)){
            return null;
        }

        return tmp;
    }

    String getPassword() {
        EditText et = (EditText)findViewById(R.id.editText_pwd);

        if (et == null) {
            return null;
        }

        String tmp = et.getText().toString();

        if ("".equals(tmp)) {
            return null;
        }

        return tmp;
    }


    /**
     * Only runs on API 23 and higher, where runtime permissions exist; older versions are skipped
     * entirely.
     */
    void checkPermission() {

        List<String> needs = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                needs.add(Manifest.permission.WAKE_LOCK);
            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) { //读取手机的phone状态
                needs.add(Manifest.permission.READ_PHONE_STATE);
            }
            // Requests all missing permissions in one dialog, and only when at least one is
            // missing.
            if (needs.size() != 0) {
                String[] array = new String[needs.size()];
                needs.toArray(array);
                requestPermissions(array, REQUEST_PHONE_PERMISSIONS);
            }
        }
    }
}
