/*
 * Shows a list fragment whose rows come from a VKLoader that a subclass builds, and handles the
 * loading, empty, error and login states around that list. Subclasses read their arguments in
 * onPage, build a loader for an item offset in getLoader, and wrap results in getAdapter. The
 * loader reports back through start, result and error. The first load starts at offset 0 and a
 * pull-to-refresh reloads from 0. Scrolling near the end loads from the current item count with
 * isAdd set, so result appends rather than replaces. The loading, isAdd and notLoader flags are
 * shared by these paths and keep loads from overlapping.
 */
package vlad.app.files.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import vlad.app.files.API.VK;
import vlad.app.files.API.VKException;
import vlad.app.files.API.VKListener;
import vlad.app.files.API.VKLoader;
import vlad.app.files.Adapters.AudioAdapter;
import vlad.app.files.BaseActivity;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Help.RecyclerListView;
import vlad.app.files.Models.AlbumModel;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Player.MediaController;
import vlad.app.files.R;
import vlad.app.files.VKActivity;

public abstract class ListLayout extends Fragment implements VKListener {

    private View progress, login_vk;
    private TextView msg;
    private RecyclerListView list;
    private SwipeRefreshLayout swipe;

    /**
     * True from start() until result() or error(); while it is set, scrolling near the end starts
     * no further page load.
     */
    private boolean loading = false;

    /**
     * Set by the scroll listener before a paging load, so the next result() appends to the adapter
     * instead of replacing it; cleared by result(), by error(), or when no loader is returned.
     */
    private boolean isAdd = false;

    /**
     * True when getLoader returned null at creation; a refresh then only stops its spinner, and
     * scrolling never asks for more pages.
     */
    private boolean notLoader = false;

    /**
     * Called once from onActivityCreated, before the first getLoader call, with the fragment
     * arguments or an empty bundle, so subclasses can store their fields first.
     */
    protected abstract void onPage(Bundle bundle);

    /**
     * Returns the loader for rows starting at item offset start, or null when there is nothing to
     * load; refreshes pass isSwipe true, while the first load and paging pass false.
     */
    protected abstract VKLoader getLoader(boolean isSwipe, int start);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progress = getView().findViewById(R.id.progressBar);
        login_vk = getView().findViewById(R.id.login_vk);
        msg = getView().findViewById(R.id.msg);
        list = getView().findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        swipe = getView().findViewById(R.id.swipe);
        swipe.setColorSchemeResources(R.color.colorAccent);

        Bundle arg = getArguments();
        // An empty bundle stands in for missing arguments, so onPage still gets the Bundle
        // defaults such as 0 for its keys.
        if (arg == null) arg = new Bundle();
        onPage(arg);

        // With a loader, the full-screen progress shows until start/result take over; without one,
        // the list gets an empty adapter at once, so the scroll listener has an item count to
        // read.
        VKLoader loader = getLoader(false, 0);
        if (loader != null) {
            loader.execute();
            notLoader = false;
            progress.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
            msg.setVisibility(View.GONE);
        } else {
            list.setAdapter(getAdapter(new ArrayList<>()));
            notLoader = true;
            progress.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
            msg.setVisibility(View.GONE);
        }

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Nothing is loaded for this page, so the spinner must be switched off here;
                // otherwise result() or error() switches it off.
                if (notLoader) {
                    swipe.setRefreshing(false);
                } else {
                    VKLoader loader = getLoader(true, 0);
                    if (loader != null) loader.execute();
                    else swipe.setRefreshing(false);
                }

            }
        });

        // Whether the client app with this package is installed decides which login intent is used
        // below and whether the other_page view is offered.
        final boolean isVK = AndroidUtilities.isPackageExisted("com.vkontakte.android");

        // Without a login the list is hidden and the login view shown, even though the first load
        // above has already been started.
        if (!VK.getInstance().checkLogin()) {
            swipe.setVisibility(View.GONE);
            login_vk.setVisibility(View.VISIBLE);
            if (isVK) {
                getView().findViewById(R.id.other_page).setVisibility(View.VISIBLE);

                getView().findViewById(R.id.other_page).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VKActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
            }
        } else {
            swipe.setVisibility(View.VISIBLE);
            login_vk.setVisibility(View.GONE);
        }

        login_vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), VKActivity.class);
                // With the app installed, the activity intent is replaced by the app's SDK auth
                // action carrying API version, client id and scopes; the client id string resource
                // must parse as an integer or Integer.valueOf throws. Either intent is started
                // with request code 1.
                if (isVK)
                    intent = new Intent("com.vkontakte.android.action.SDK_AUTH", null)
                            .putExtra("version", "5.44")
                            .putExtra("client_id", Integer.valueOf(getString(R.string.api_app)))
                            .putExtra("scope", "friends,audio,status,wall,groups,offline");
                startActivityForResult(intent, 1);
            }
        });

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // Until AndroidUtilities.isPlugin() is true, taps only call plugin() on the host,
                // which must be a BaseActivity for the cast to succeed.
                if (!AndroidUtilities.isPlugin()) {
                    ((BaseActivity) getActivity()).plugin();
                } else {
                    Log.e("listViewClick", "position: " + position);

                    RecyclerView.Adapter adapter = list.getAdapter();

                    Log.e("listViewClick", "adapter: " + adapter);

                    if (adapter instanceof AudioAdapter) {

                        Object item = ((AudioAdapter) adapter).getItems().get(position);

                        if (item instanceof AlbumModel) {
                            ((BaseActivity) getActivity()).addFragment(AlbumPage.newInstance((AlbumModel) item));
                        } else if (item instanceof AudioModel) {

                            // non-audio items (albums) precede the audios, so shift the position by their count
                            ArrayList<AudioModel> audios = ((AudioAdapter) adapter).getAudios();

                            int itemsSize = ((AudioAdapter) adapter).getItems().size();

                            // Count of non-audio items: 24 items of which 20 are audios gives 4,
                            // so a tap at position 6 plays index 2 of the audio list.
                            int difference = Math.abs(audios.size() - itemsSize);

                            MediaController.getInstance().playAudio(audios, Math.abs(position - difference));
                        }
                    }
                }

            }
        });

        list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {

                // Same plugin gate as a tap; a long press on an audio row opens its info through
                // the host, and album rows do nothing.
                if (!AndroidUtilities.isPlugin()) {
                    ((BaseActivity) getActivity()).plugin();
                } else {

                    RecyclerView.Adapter adapter = list.getAdapter();

                    if (adapter instanceof AudioAdapter) {
                        Object item = ((AudioAdapter) adapter).getItems().get(position);

                        if (item instanceof AudioModel) {
                            ((BaseActivity) getActivity()).audioInfo((AudioModel) item);
                        }
                    }
                }

                return false;

            }
        });

        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (!notLoader) {

                    // findLastVisibleItemPosition returns -1 when no row is visible; the > 0 check
                    // below also skips the case where only the first row is visible.
                    int visibleItems = ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findLastVisibleItemPosition();
                    int size = recyclerView.getAdapter().getItemCount();

                    if (visibleItems > 0) {
                        // Loads the next page once the last visible row is within the final five:
                        // with 26 items, row 22 passes because 22 > 21. The loading flag stops
                        // repeated scroll events from starting a second load.
                        if (visibleItems > (size - 5) && !loading) {

                            isAdd = true;
                            swipe.setRefreshing(true);

                            // The offset is the full adapter count, albums included, so a subclass
                            // has to map it to its own API offset.
                            VKLoader loader = getLoader(false, size);
                            if (loader != null) loader.execute();
                            else {
                                // No loader means no result() will follow, so the append flag and
                                // the spinner are reset here.
                                isAdd = false;
                                swipe.setRefreshing(false);
                            }
                        }
                    }
                }

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain every id looked up in onActivityCreated: progressBar,
        // login_vk, msg, list, swipe and other_page.
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void start() {
        // Marks a load in flight and hides the login and message views; the full-screen progress
        // replaces the list only when no refresh spinner is showing, so refresh and paging keep
        // the rows visible.
        loading = true;
        login_vk.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);

        if (!swipe.isRefreshing()) {
            progress.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        }
    }

    @Override
    public void result(Object result) {

        try {
            loading = false;
            swipe.setRefreshing(false);
            progress.setVisibility(View.GONE);

            boolean noResult = false;

            if (result == null) {
                noResult = true;
            } else {
                // The result must be an ArrayList of adapter items; any other type throws
                // ClassCastException, which this method does not catch.
                ArrayList items = (ArrayList) result;

                if (isAdd) {
                    isAdd = false;
                    // The old count is taken before appending, so the inserted range covers
                    // exactly the new rows: 30 items plus 26 new gives notifyItemRangeInserted(30,
                    // 26).
                    int size = list.getAdapter().getItemCount();

                    // Nulls are removed so the adapter only receives real rows; if the adapter is
                    // not an AudioAdapter, nothing is added and the range is empty.
                    items.removeAll(Collections.singleton(null));

                    for (int i = 0; i < items.size(); i++) {
                        if (list.getAdapter() instanceof AudioAdapter) {
                            ((AudioAdapter) list.getAdapter()).getItems().add(items.get(i));
                        }
                    }

                    int newSize = list.getAdapter().getItemCount();

                    // If RecyclerView rejects the notification with IllegalStateException, it is
                    // caught and the appended items stay in the adapter's list.
                    try {
                        list.getAdapter().notifyItemRangeInserted(size, newSize - size);
                    } catch (IllegalStateException e) {

                    }
                } else {
                    // An empty first page or refresh counts as no result; a non-empty one replaces
                    // the adapter outright, dropping earlier pages.
                    if (items.size() == 0) {
                        noResult = true;
                    } else {
                        swipe.setVisibility(View.VISIBLE);
                        list.setAdapter(getAdapter(items));
                    }
                }
            }

            // In the empty state the login view is shown when the user is not logged in; otherwise
            // the message view shows whatever text it already holds.
            if (noResult) {
                swipe.setVisibility(View.GONE);
                if (!VK.getInstance().checkLogin())
                    login_vk.setVisibility(View.VISIBLE);
                else msg.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException e) {
            // A NullPointerException during the update, for instance when appending while the list
            // has no adapter, only clears the loading state and the indicators.
            loading = false;
            swipe.setRefreshing(false);
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void error(VKException e) {
        Log.e("JSONExceptionVK", String.valueOf(e.getError()));
        // As in result(), the load is over: paging may ask again and a refresh replaces the list.
        loading = false;
        isAdd = false;
        swipe.setRefreshing(false);
        swipe.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        // Any error code other than 5 shows the error text; code 5 shows the login view instead.
        if (e.errorCode != 5) {
            login_vk.setVisibility(View.GONE);
            msg.setVisibility(View.VISIBLE);
            msg.setText(e.getError());
        } else {
            login_vk.setVisibility(View.VISIBLE);
            msg.setVisibility(View.GONE);
        }
    }

    /**
     * Lets subclasses read the current adapter, for example to turn an item count into an API
     * offset.
     */
    public RecyclerListView getList() {
        return list;
    }

    /**
     * Builds the adapter for a whole replacing result; it is also called with an empty list when
     * getLoader returns null at creation.
     */
    protected abstract RecyclerView.Adapter getAdapter(ArrayList items);
}
