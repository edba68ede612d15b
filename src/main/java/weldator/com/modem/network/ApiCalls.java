package weldator.com.modem.network;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import weldator.com.modem.network.models.Users;

/**
 * The calls to the sign-in and licence server; each result arrives on the main thread. The
 * callers hand in their Context, which the calls do not need.
 */
public class ApiCalls {
    private final Api service;
    public ApiCalls(Api service, Context context) {
        this.service = service;
    }

    public void loginApi(String email, String password, ApiResult result) {
        Users users = new Users();
        users.setEmail(email);
        users.setPasscode(password);
        call("/login", users, result);
    }

    /**
     * Answers "registered,active,registration valid,paid", each true or false.
     */
    public void keyCheckApi(String email, String key, ApiResult result) {
        Users users = new Users();
        users.setEmail(email);
        users.setActivecode(key);
        call("/keycheck", users, result);
    }

    private void call(String path, Users users, ApiResult result) {
        Single.fromCallable(() -> service.post(path, users))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result::onResult, result::onError);
    }

    public interface ApiResult {
        void onResult(String result);

        void onError(Throwable e);
    }
}
