/*
 * Shows an owner's music as a swipe-to-close screen with three tabs, each page an OwnerList
 * fragment for tab position 0, 1 or 2. onCreateView builds a dimming shadow layer beneath a
 * SwipeBackLayout that holds the inflated layout. onActivityCreated then reads the owner id, sets
 * up the toolbar and links the pager to the tab bar in both directions. While the layout is
 * dragged, onViewPositionChanged fades the shadow.
 */
package vlad.app.files.Fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.BaseActivity;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Help.SwipeBackLayout;
import vlad.app.files.R;

public class OwnerMusic extends Fragment implements SwipeBackLayout.SwipeBackListener {

    private SwipeBackLayout swipeBackLayout;
    private ImageView ivShadow;
    /**
     * Set from the "id" argument before the pager adapter is attached. This matters because
     * OwnerTabsAdapter reads it each time it creates a tab.
     */
    private int ownerId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ownerId = getArguments().getInt("id");

        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        // The title is the name of the page that ApplicationLoader.getPage returns for this id. If
        // nothing is returned, reading name throws, so the owner must already be stored there;
        // PagesList adds each page it loads.
        toolbar.setTitle(ApplicationLoader.getPage(ownerId).name);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).removeFragment(OwnerMusic.this);
            }
        });

        ViewPager viewPager = getView().findViewById(R.id.pager);
        viewPager.setAdapter(new OwnerTabsAdapter(getChildFragmentManager()));
        TabLayout tabLayout = getView().findViewById(R.id.tabs);

        // Tab order follows OwnerList's type order: position 0 is the list, 1 the wall, 2 the
        // albums, because getItem passes the position as the type.
        tabLayout.addTab(tabLayout.newTab().setText("Список"));
        tabLayout.addTab(tabLayout.newTab().setText("Стена"));
        tabLayout.addTab(tabLayout.newTab().setText("Альбомы"));

        // These two listeners keep the pager and the tabs in step both ways: swiping selects the
        // matching tab, and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.setCurrentItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout contentView = new RelativeLayout(getContext());

        swipeBackLayout = new SwipeBackLayout(getContext());
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        swipeBackLayout.setSwipeBackActivity(this);

        View view = inflater.inflate(R.layout.activity_base, container, false);
        view.setBackgroundColor(AndroidUtilities.getColor(R.color.colorWhile));

        swipeBackLayout.addView(view);

        ivShadow = new ImageView(getContext());
        ivShadow.setBackgroundColor(getResources().getColor(R.color.black_p50));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The shadow is added before swipeBackLayout, so it sits beneath it in the
        // RelativeLayout's drawing order.
        contentView.addView(ivShadow, params);

        contentView.addView(swipeBackLayout);
        return contentView;
    }

    class OwnerTabsAdapter extends FragmentStatePagerAdapter {

        public OwnerTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return OwnerList.newInstance(position, ownerId);
        }

        @Override
        public int getCount() {
            // This count must stay 3 to match the three tabs and OwnerList's three types. A larger
            // count would create a page whose type loads an empty list.
            return 3;
        }
    }

    public static OwnerMusic newInstance(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);

        OwnerMusic fragment = new OwnerMusic();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        // Alpha falls as the screen fraction grows. For example, at fractionScreen 0.25 the alpha
        // is 0.75, and at 1 it is 0.
        ivShadow.setAlpha(1 - fractionScreen);
    }
}
