package com.pelbevik.offlinenavigator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows fragment_second. Its button returns to the first fragment through the navigation action.
 */
public class SecondFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.button_second).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigates with the action_SecondFragment_to_FirstFragment action from the
                // navigation graph.
                c.r.u.b_2.a(SecondFragment.this)
                        .b(R.id.action_SecondFragment_to_FirstFragment);
            }
        });
    }
}
