/*
 * Shows a doctor's name, specialty and photo together with the bookable days from the launching
 * intent, one swipeable page per day, and forwards a picked time to AppointmentActivity. onCreate
 * reads the extras, fills the header, builds the pager through setupPager, then wires a page
 * listener and two arrow images. pageNum is the shared state across these parts. It tracks the
 * selected day, drives the date label and arrow visibility, and tells onTimeClick which day and
 * date to send along with the chosen time.
 */
package com.zalritec.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.fragment.DoctorTimingFragment;
import com.zalritec.android.model.DoctorDetailsModel;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.GlobalListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BookAppointmentActivity extends AppCompatActivity implements GlobalListener {

    Toolbar toolbar;
    Global global;
    TextView timeDateTxt, doctorName, doctorDesc;
    ImageView leftImg, rightImg, doctorIMG;

    private ViewPager viewPager;

    /**
     * Holds one entry per bookable day; page i of the pager is built from entry i, which is how
     * pageNum maps back to a day.
     */
    ArrayList<DoctorDetailsModel.TimeSlotList> mTimeSlotLists = new ArrayList<>();

    /**
     * Number of pages; stays 0 when the list is empty, in which case the pager gets no fragments.
     */
    int Size;
    /**
     * Index of the selected page; written only in onPageSelected and read by the arrow handlers
     * and onTimeClick.
     */
    int pageNum = 0;

    String DocSPECIAL = "", DocNAME = "", DocIMG = "", DocID = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_appointment);
        Global.initializeInstance(this);
        global = Global.getInstance();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Select a time slot");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        timeDateTxt = findViewById(R.id.timeDateTxt);
        leftImg = findViewById(R.id.leftImg);
        rightImg = findViewById(R.id.rightImg);
        doctorIMG = findViewById(R.id.doctorIMG);
        doctorName = findViewById(R.id.doctorName);
        doctorDesc = findViewById(R.id.doctorDesc);

        Intent intent = getIntent();
        if (intent != null) {
            // getExtras() is used directly, so the launching intent must carry these extras.
            DocID = intent.getExtras().getString("DocID");
            DocNAME = intent.getExtras().getString("DocNAME");
            DocSPECIAL = intent.getExtras().getString("DocSPECIAL");
            DocIMG = intent.getExtras().getString("DocIMG");
            try {
                mTimeSlotLists = intent.getParcelableArrayListExtra("TIME_SLOTS_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }
            doctorName.setText(DocNAME);
            doctorDesc.setText(DocSPECIAL);
            // The photo loads only for a non-empty URL, and the user icon is shown while it loads.
            if (!DocIMG.isEmpty()) {
                Picasso.with(BookAppointmentActivity.this).load(DocIMG).placeholder(R.drawable.user_icon).into(doctorIMG);
            }
        }

        // Sets the initial state for page 0. The label shows the first day's trimmed day and date
        // joined by ", ". The left arrow is hidden, and the right arrow appears only when there is
        // a second day.
        if (mTimeSlotLists.size() > 0) {
            timeDateTxt.setText((mTimeSlotLists.get(0).getDay().trim()) + ", " + (mTimeSlotLists.get(0).getDate().trim()));
            leftImg.setVisibility(View.GONE);
            if (mTimeSlotLists.size() == 1) {
                rightImg.setVisibility(View.GONE);
            } else {
                rightImg.setVisibility(View.VISIBLE);
            }
            Size = mTimeSlotLists.size();
            Log.e("ddddddd", Size + "    o");
        }

        viewPager = findViewById(R.id.timePager);
        setupPager(viewPager, Size);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageNum = position;
                Log.e("curtcurpage", pageNum + "   ol");
                timeDateTxt.setText((mTimeSlotLists.get(position).getDay().trim()) + ", " + (mTimeSlotLists.get(position).getDate().trim()));
                // Arrow visibility follows the position. With 3 days, page 0 hides left and shows
                // right, page 1 shows both, and page 2 shows left and hides right.
                if (position == Size - 1) {
                    leftImg.setVisibility(View.VISIBLE);
                    rightImg.setVisibility(View.GONE);
                } else if (position == 0) {
                    leftImg.setVisibility(View.GONE);
                    if (mTimeSlotLists.size() == 1) {
                        rightImg.setVisibility(View.GONE);
                    } else {
                        rightImg.setVisibility(View.VISIBLE);
                    }
                } else {
                    leftImg.setVisibility(View.VISIBLE);
                    if (mTimeSlotLists.size() == 1) {
                        rightImg.setVisibility(View.GONE);
                    } else {
                        rightImg.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        leftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves back one page with animation, since page 0 has nowhere to go; the page
                // listener then updates pageNum and the label.
                if (pageNum > 0) {
                    viewPager.setCurrentItem((pageNum - 1), true);
                }
            }
        });

        rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances one page; pageNum itself changes only when the pager reports the new
                // selection through onPageSelected.
                if (pageNum < Size) {
                    viewPager.setCurrentItem((pageNum + 1), true);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Passing 0, 0 removes the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The toolbar up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one DoctorTimingFragment per day from that day's time list; nPage must not exceed
     * mTimeSlotLists.size().
     */
    private void setupPager(ViewPager viewPager, int nPage) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < nPage; i++) {
            adapter.addFragment(DoctorTimingFragment.newInstance(mTimeSlotLists.get(i).getTimeList()));
        }
        viewPager.setAdapter(adapter);
        // An offscreen limit of nPage - 1 keeps every day's fragment alive. For example, 5 days
        // give a limit of 4, so all 5 pages stay loaded while swiping; with one page the default
        // limit is left in place.
        if (nPage > 1) {
            viewPager.setOffscreenPageLimit((nPage - 1));
        }
    }

    /**
     * Fixed list of fragments in insertion order; position n returns the n-th fragment added, and
     * the count is the list size.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }

    /**
     * GlobalListener callback carrying the picked time. The day and date come from the page
     * currently shown (pageNum), so the time is always paired with the visible day. The doctor
     * fields pass through unchanged, and the visit type is sent as "offline".
     */
    @Override
    public void onTimeClick(String Time, int pos) {
        Log.e("cjkkjjkvkv", mTimeSlotLists.get(pageNum).getDay() + "\n" + Time);
        startActivity(new Intent(BookAppointmentActivity.this, AppointmentActivity.class)
                .putExtra("APdocID", DocID)
                .putExtra("APdocName", DocNAME)
                .putExtra("APdocImg", DocIMG)
                .putExtra("APdocSpecial", DocSPECIAL)
                .putExtra("APdocDay", mTimeSlotLists.get(pageNum).getDay().trim())
                .putExtra("APdocDate", mTimeSlotLists.get(pageNum).getDate().trim())
                .putExtra("APdocTime", Time)
                .putExtra("Type1", "offline")
                .putExtra("Type2", ""));
    }

}
