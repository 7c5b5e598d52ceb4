package com.dorvobex.vff;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvobex.vff.activities.BookmarksActivity;

import java.util.Locale;

/**
 * The "my_ships" tab of BookmarksActivity. My Ships is a Pro feature in this edition, so the tab
 * shows a hint and a button that opens the Pro dialog.
 */
public class MyShipsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_ships, container, false);
        view.findViewById(R.id.my_ships_btn_pro).setOnClickListener(v -> VFApp.showProDialog(getActivity()));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BookmarksActivity bookmarksActivity = (BookmarksActivity) getActivity();
        if (bookmarksActivity != null)
            bookmarksActivity.setSubtitle(String.format(Locale.US, "ships: %1$d", 0));
    }
}
