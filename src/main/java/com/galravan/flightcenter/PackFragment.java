/*
 * Dialog that lets the user browse saved packs, one per page, and pick one. onCreateView loads the
 * packs from Settings, feeds them to a PackPagerAdapter, and wires the arrow views and the OK and
 * Cancel buttons; OK hands the pack on the current page to the hosting EquipmentActivity. Each
 * page is a PackItemFragment that receives its pack as a Gson JSON string in its arguments,
 * rebuilds it, and lists the pack's items that match available equipment. Those items are shown in
 * EquipmentDto's own ordering.
 */
package com.galravan.flightcenter;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galravan.uav.data.EquipmentDto;
import com.galravan.uav.data.PackDto;
import com.galravan.uav.data.PackItemDto;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PackFragment extends DialogFragment {

    private static final String TAG = "PackFragment";

    private PackPagerAdapter packPagerAdapter;
    private View leftNav;
    private View rightNav;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(R.string.pack_title);

        View view = inflater.inflate(R.layout.fragment_add_pack, container, false);

        // packList is final because the navigation, page change and OK listeners below all read
        // it.
        final List<PackDto> packList = Settings.getPacks(getActivity());

        packPagerAdapter = new PackPagerAdapter(packList, getChildFragmentManager());
        final ViewPager pager = view.findViewById(R.id.packViewPager);
        pager.setAdapter(packPagerAdapter);

        leftNav = view.findViewById(R.id.left_nav);
        rightNav = view.findViewById(R.id.right_nav);

        leftNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateButtons hides this arrow on the first page, so a tap normally moves back
                // exactly one page.
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        rightNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the arrows in step with swipes as well as arrow taps.
                updateButtons(i, packList.size());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indexes the same list the adapter pages over, so the page position and the
                // chosen pack match.
                okClicked(packList.get(pager.getCurrentItem()));
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClicked();
            }
        });

        // Sets the arrows for the initial page, since the listener above only reacts to later page
        // changes.
        updateButtons(pager.getCurrentItem(), packList.size());

        return view;
    }

    private void cancelClicked() {
        dismiss();
    }

    private void okClicked(PackDto pack) {
        // Only an EquipmentActivity host receives the choice; any other host just gets a log line,
        // and the dialog still closes.
        if (getActivity() instanceof EquipmentActivity) {
            EquipmentActivity parent = (EquipmentActivity)getActivity();
            parent.packSelected(pack);
        }
        else {
            Log.i(TAG, "No parent activity");
        }

        dismiss();
    }

    /**
     * INVISIBLE keeps each arrow's space in the layout. Example: with three packs, page 0 hides
     * only the left arrow, page 2 hides only the right one, and page 1 shows both.
     */
    private void updateButtons(int curItem, int count) {
        leftNav.setVisibility(curItem == 0 ? View.INVISIBLE : View.VISIBLE);
        rightNav.setVisibility(curItem == count - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Pages follow the pack list order; each page's fragment is built from a JSON copy of its pack
     * rather than from the object itself.
     */
    public class PackPagerAdapter extends FragmentPagerAdapter {

        private GsonBuilder gsonBuilder;
        private List<PackDto> packList;

        public PackPagerAdapter(List<PackDto> packs, FragmentManager fm) {
            super(fm);

            this.packList = packs;
            // IDENTITY keeps JSON names equal to the Java field names; PackItemFragment parses
            // with the same policy, so both sides must change together.
            gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
        }

        @Override
        public Fragment getItem(int position) {
            final PackItemFragment fragment = new PackItemFragment();
            Bundle args = new Bundle();
            Gson gson = gsonBuilder.create();
            // The pack is stored in the arguments as JSON, so the page works on its own
            // deserialised copy.
            args.putString(PackItemFragment.ARG_OBJECT, gson.toJson(packList.get(position)));
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // A null pack list yields an empty pager.
            return packList != null ? packList.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return packList.get(position).getName();
        }
    }

    /**
     * One pager page: it shows a pack's name and one indented line per item whose equipment id is
     * found among the available equipment.
     */
    public static class PackItemFragment extends Fragment {
        public static final String ARG_OBJECT = "object";

        private static final String TAG = "PackItemFrag";

        private PackDto pack;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The layout's root must be a LinearLayout, because the item lines below are added to
            // it directly through a cast.
            View ret = inflater.inflate(R.layout.fragment_pack_item, container, false);
            Bundle args = getArguments();
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
            // The arguments must hold ARG_OBJECT, as set by PackPagerAdapter.getItem.
            pack = gson.fromJson(args.getString(ARG_OBJECT), PackDto.class);

            ((TextView) ret.findViewById(R.id.pack_name)).setText(pack.getName());

            List<EquipmentDto> equipmentList = Settings.getAvailableEquipment(getContext());
            List<EquipmentItem> ownedEquipment = new ArrayList<>();

            // Sorts the copy's items by equipment id. This only fixes the processing order,
            // because the later sort sets the display order, and ties there keep this id order
            // since Collections.sort is stable.
            Collections.sort(pack.getItems(), new Comparator<PackItemDto>() {
                @Override
                public int compare(PackItemDto packItemDto, PackItemDto t1) {
                    return Long.compare(packItemDto.getEquipmentId(), t1.getEquipmentId());
                }
            });

            for (PackItemDto packItem : pack.getItems()) {
                EquipmentDto equipment = null;
                // Linear search for each item, so the cost grows with the number of items times
                // the amount of available equipment.
                for (EquipmentDto availableEquipment : equipmentList) {
                    Log.i(TAG, "Got equipment " + availableEquipment + " item " + packItem);
                    if (availableEquipment.getId().equals(packItem.getEquipmentId())) {
                        equipment = availableEquipment;
                        break;
                    }
                }

                if (equipment != null) {
                    ownedEquipment.add(new EquipmentItem(equipment, packItem.getCount()));
                }
                else {
                    // Items whose equipment is not available are skipped, not shown.
                    Log.i(TAG, "No equipment found with id " + packItem.getEquipmentId());
                }
            }

            Collections.sort(ownedEquipment);
            for (EquipmentItem equipment : ownedEquipment) {
                TextView equipmentItem = new TextView(getContext());

                StringBuilder text = new StringBuilder();
                // Example: a count of 3 for equipment named Battery shows "3x Battery", while a
                // count of 1 shows just the name.
                if (equipment.count > 1) {
                    text.append(equipment.count).append("x ");
                }
                text.append(equipment.equipment.getName());
                equipmentItem.setText(text.toString());
                // The left padding is given in raw pixels, so the indent varies with screen
                // density.
                equipmentItem.setPadding(60, 0, 0, 0);
                ((LinearLayout)ret).addView(equipmentItem);
            }

            return ret;
        }
    }

    /**
     * Pairs an available equipment record with the count the pack holds; ordering comes entirely
     * from EquipmentDto, and the count plays no part in it.
     */
    private static class EquipmentItem implements Comparable<EquipmentItem> {
        private EquipmentDto equipment;
        private int count;

        public EquipmentItem(EquipmentDto equipment, int count) {
            this.equipment = equipment;
            this.count = count;
        }

        @Override
        public int compareTo(EquipmentItem equipmentItem) {
            return this.equipment.compareTo(equipmentItem.equipment);
        }
    }
}
