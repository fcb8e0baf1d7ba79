/*
 * Shows a doctor's available times in a two-column grid. newInstance puts the list into the
 * arguments under "GET_LIST", onCreate reads it back, and onViewCreated shows either the grid or a
 * not-found message when the list is empty. A tap sends the trimmed time and the value 1 to the
 * host activity through the GlobalListener set in onAttach and cleared in onDetach.
 */
package com.zalritec.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.adapter.TimerViewerAdapter;
import com.zalritec.android.model.DoctorDetailsModel;
import com.zalritec.android.util.GlobalListener;

import java.util.ArrayList;
import java.util.List;

public class DoctorTimingFragment extends Fragment
{
    RecyclerView timerRecycler;
    List<DoctorDetailsModel.TimeList> mTimeLists = new ArrayList<>();
    GridLayoutManager gridLayoutManager;
    TimerViewerAdapter adapter;
    GlobalListener mCallback;
    TextView notFoundTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance. The list read from the bundle replaces the empty
        // list given at declaration.
        mTimeLists = getArguments().getParcelableArrayList("GET_LIST");
        Log.e("OhOj00", mTimeLists.size() + "   8");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doctortimingfragment_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timerRecycler = view.findViewById(R.id.timerRecycler);
        notFoundTv = view.findViewById(R.id.notFoundTv);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        timerRecycler.setHasFixedSize(true);
        timerRecycler.setLayoutManager(gridLayoutManager);
        timerRecycler.setHasFixedSize(true);
        // The adapter and click listener are created only when there is at least one time; with an
        // empty list, adapter stays null.
        if (mTimeLists.size() == 0) {
            notFoundTv.setVisibility(View.VISIBLE);
            timerRecycler.setVisibility(View.GONE);
        } else {
            notFoundTv.setVisibility(View.GONE);
            timerRecycler.setVisibility(View.VISIBLE);
            adapter = new TimerViewerAdapter(getActivity(), mTimeLists);
            timerRecycler.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            adapter.setOnItemClickListener(new TimerViewerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    mCallback.onTimeClick(mTimeLists.get(position).getTime().trim(), 1);

                }
            });
        }

    }

    /**
     * At runtime the list must be an ArrayList for the cast, and its elements must be Parcelable
     * to go into the bundle. Passing it as arguments lets onCreate read it again when the fragment
     * is recreated.
     */
    public static DoctorTimingFragment newInstance(List<DoctorDetailsModel.TimeList> list) {
        DoctorTimingFragment fragment = new DoctorTimingFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("GET_LIST", (ArrayList<? extends Parcelable>) list);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement GlobalListener, the exception is only printed and
            // mCallback stays null.
            mCallback = (GlobalListener) context;
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        mCallback = null; // => avoid leaking
        super.onDetach();
    }
}
