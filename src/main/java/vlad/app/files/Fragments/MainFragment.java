/*
 * Hosts the home screen: a toolbar whose menu opens further screens, and a four-page pager of
 * MusicList fragments linked both ways with a tab strip. The page index doubles as the MusicList
 * type. activePage tracks the selected page, which picks the toolbar title and the tab icon tinted
 * with the accent colour. Menu items open other fragments through the host BaseActivity, or start
 * the settings activity.
 */
package vlad.app.files.Fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.BaseActivity;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.R;
import vlad.app.files.SettingActivity;

public class MainFragment extends Fragment {

    /**
     * Index 0 to 3 of the selected page; it lives on the fragment, so when the view is rebuilt,
     * onActivityCreated restores the title, tint and page from it.
     */
    private int activePage = 0;

    /**
     * FragmentStatePagerAdapter creates pages on demand and may drop and recreate them; each page
     * is a new MusicList whose type is the page position.
     */
    class MainTabsAdapter extends FragmentStatePagerAdapter {

        public MainTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return MusicList.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must match the four tabs and the four titles below, since both are indexed by page
            // position.
            return 4;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Titles indexed by page, in the same order as the tabs and the MusicList types.
        final String[] titles = {"Моя музыка", "Загрузки", "Обновления", "Рекомендации"};

        final Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.setTitle(titles[activePage]);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The plugin gate comes first: any item, settings included, then only calls
                // plugin() and reports the click as handled.
                if (!AndroidUtilities.isPlugin()) {
                    ((BaseActivity) getActivity()).plugin();
                    return true;
                }

                switch (item.getItemId()) {
                    case R.id.search:
                        ((BaseActivity) getActivity()).addFragment(SearchFragment.newInstance());
                        break;
                    // Groups and friends share PagesList, with the flag true for groups and false
                    // for friends. Returning true marks the click handled, while search breaks out
                    // to return false, as any unlisted id does.
                    case R.id.groups:
                        ((BaseActivity) getActivity()).addFragment(PagesList.newInstance(item.getItemId() == R.id.groups));
                        return true;
                    case R.id.friends:
                        ((BaseActivity) getActivity()).addFragment(PagesList.newInstance(item.getItemId() == R.id.groups));
                        return true;
                    case R.id.popular:
                        ((BaseActivity) getActivity()).addFragment(AlbumPage.newInstance(null));
                        return true;
                    case R.id.mzk:
                        ((BaseActivity) getActivity()).addFragment(MzkList.newInstance());
                        return true;
                    case R.id.settings:
                        startActivity(new Intent(getContext(), SettingActivity.class));
                        return true;
                }
                return false;
            }
        });

        ViewPager viewPager = getView().findViewById(R.id.pager);
        viewPager.setAdapter(new MainTabsAdapter(getChildFragmentManager()));
        final TabLayout tabLayout = getView().findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_tab_music));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_tab_download));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_tab_feed));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.mipmap.ic_tab_like));
        // Starting tint: every tab gets colorTab, then the active tab the accent colour.
        tabLayout.getTabAt(0).getIcon().setColorFilter(AndroidUtilities.getColor(R.color.colorTab), PorterDuff.Mode.MULTIPLY);
        tabLayout.getTabAt(1).getIcon().setColorFilter(AndroidUtilities.getColor(R.color.colorTab), PorterDuff.Mode.MULTIPLY);
        tabLayout.getTabAt(2).getIcon().setColorFilter(AndroidUtilities.getColor(R.color.colorTab), PorterDuff.Mode.MULTIPLY);
        tabLayout.getTabAt(3).getIcon().setColorFilter(AndroidUtilities.getColor(R.color.colorTab), PorterDuff.Mode.MULTIPLY);
        tabLayout.getTabAt(activePage).getIcon().setColorFilter(AndroidUtilities.getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        // Two-way binding: swiping the pager moves the tab indicator, and tapping a tab moves the
        // pager. setCurrentItem runs before the listener below is added, so its selection does not
        // reach that listener.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.setCurrentItem(activePage);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Page 1 appends ApplicationLoader.allSize, formatted by AndroidUtilities.size, to
                // its title, but only when that total is non-zero.
                if (position == 1 && ApplicationLoader.allSize != 0) {
                    toolbar.setTitle(titles[position] + " (" + AndroidUtilities.size(ApplicationLoader.allSize) + ")");
                } else
                    toolbar.setTitle(titles[position]);

                // activePage still holds the old page here: the new tab is tinted with the accent
                // colour, the old one is reset to colorTab, and only then does activePage move on.
                tabLayout.getTabAt(position).getIcon().setColorFilter(AndroidUtilities.getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
                tabLayout.getTabAt(activePage).getIcon().setColorFilter(AndroidUtilities.getColor(R.color.colorTab), PorterDuff.Mode.MULTIPLY);
                activePage = position;


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide the toolbar, pager and tabs ids used in onActivityCreated.
        return inflater.inflate(R.layout.activity_base, container, false);
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }
}
