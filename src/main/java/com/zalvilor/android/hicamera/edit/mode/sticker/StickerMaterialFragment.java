/*
 * Shows one page of sticker choices as a five-column grid, backed by a StickerAdapter built from
 * the path and kind passed to newInstance. Those values travel through the argument Bundle and are
 * read back in onCreate. The grid is found in onViewCreated and the adapter is attached in
 * onActivityCreated. A tap goes first to the host's listener and then marks the cell selected.
 */
package com.zalvilor.android.hicamera.edit.mode.sticker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvilor.android.hicamera.edit.mode.sticker.adapter.StickerAdapter;
import com.ralsalia.gallery3d.R;

public class StickerMaterialFragment extends Fragment implements StickerAdapter.OnStickerListener {


    private String path;
    private int kind;

    private RecyclerView recyclerView;
    private StickerAdapter adapter;
    private OnItemSelectedListener listener;

    /**
     * Kind 0 pages carry a pack folder path; built-in kinds pass null.
     */
    public static StickerMaterialFragment newInstance(String path, int kind) {
        StickerMaterialFragment fragment = new StickerMaterialFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("kind", kind);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        path = bundle.getString("path");
        kind = bundle.getInt("kind");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sticker_material, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_sticker_material);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 5);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StickerAdapter(path, kind, this);
        recyclerView.setAdapter(adapter);
        adapter.setOnStickerListener(this);
    }

    @Override
    public void onStickerItemSelected(String path, int kind, int position) {
        if (listener != null) {
            listener.onMaterialChosen(path, kind, position);
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Releases the adapter once; a later call, or one made before onActivityCreated, finds adapter
     * null and skips it.
     */
    public void release() {
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        System.gc();
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        void onMaterialChosen(String path, int kind, int position);
    }

}
