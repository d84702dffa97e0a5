/*
 * Shows a photo's details as a vertical list: the fragment inflates the details_page layout, then
 * fills its RecyclerView with a DetailsAdapter built from the host DetailsActivity, which is
 * captured in onCreate and reused in onViewCreated.
 */
package com.ralsalia.gallery3d.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsalia.gallery3d.R;
import com.ralsalia.gallery3d.app.DetailsActivity;
import com.ralsalia.gallery3d.app.adapter.DetailsAdapter;

/**
 * Displays the information about a photo.
 */
public class DetailsFragment extends Fragment {

    private RecyclerView recyclerView;

    private DetailsActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a DetailsActivity or this cast fails; it is stored here so
        // onViewCreated can pass it to both the layout manager and the adapter.
        activity = (DetailsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.details_page, parent, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        // Turns off the list's own nested scrolling, so its scrolling is left to the scrolling
        // parent in details_page.
        recyclerView.setNestedScrollingEnabled(false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets only the activity, so the rows it shows come from that activity rather
        // than from this fragment.
        DetailsAdapter adapter = new DetailsAdapter(activity);
        recyclerView.setAdapter(adapter);
    }
}
