package com.daldabex.instasaver.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Empty page, the root pager's default for positions without a tab. A plain Fragment, since a
 * FragmentBase would need an EventBus subscriber.
 */
public class FragmentDummy extends Fragment {

    public static FragmentDummy newInstance() {
        FragmentDummy fragment = new FragmentDummy();
        // An empty bundle, so getArguments() returns a bundle rather than null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A bare layout with no children and no state to restore.
        return new FrameLayout(inflater.getContext());
    }
}
