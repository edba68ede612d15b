/*
 * Base for the app's fragments: once the view exists, it caches the host activity, a Preferences
 * instance, the activity's sendUtil and the root view, and offers view lookup and short toasts on
 * top of them. Subclasses must call super.onViewCreated before using these fields.
 */
package weldator.com.advancesmsapp.controllers.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import weldator.com.advancesmsapp.controllers.activities.BaseActivity;
import weldator.com.modem.utils.Preferences;
import weldator.com.sender.SendSmsUtils;

public abstract class BaseFragment extends Fragment {
    protected BaseActivity baseActivity;
    protected Preferences pref;
    protected View view;
    protected SendSmsUtils sendUtil;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        baseActivity = (BaseActivity) getActivity();

        if (baseActivity != null) {
            pref = new Preferences(baseActivity);
            sendUtil = baseActivity.sendUtil;

        }
        this.view = getView();
    }


    /**
     * Valid only after onViewCreated has stored view; an earlier call finds a null view.
     */
    protected <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }
    public void toast(String m)
    {
        Toast.makeText(baseActivity, m, Toast.LENGTH_SHORT).show();
    }

}
