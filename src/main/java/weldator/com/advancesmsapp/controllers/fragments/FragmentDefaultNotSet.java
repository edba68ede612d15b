/*
 * Fragment with one button whose clicks go to MainActivity.askDefault, shown with its own layout;
 * it adds nothing else to what BaseFragment provides.
 */
package weldator.com.advancesmsapp.controllers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import weldator.com.advancesmsapp.R;
import weldator.com.advancesmsapp.controllers.activities.MainActivity;

public class FragmentDefaultNotSet extends BaseFragment {
    public FragmentDefaultNotSet() {

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_default_not_set, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast happens at click time, so a host other than MainActivity fails only when the
        // button is pressed.
        findViewById(R.id.setDefault).setOnClickListener(view1 -> ((MainActivity) baseActivity).askDefault());
    }
}
