/*
 * Base fragment for list screens that load VK API data page by page and can be closed by swiping
 * from the left edge. Subclasses give the title through onPage, a loader through getLoader and an
 * adapter through getAdapter; onActivityCreated calls onPage first, then runs the first loader at
 * offset 0, or shows an empty adapter when none is given. Loaders report back through start,
 * result and error, which switch between the progress bar, the list, the login prompt and the
 * message text. The loading and isAdd fields link the scroll listener to result, deciding whether
 * a load appends to the current AudioAdapter or replaces the adapter. Clicks open further pages or
 * start playback according to the adapter and item type.
 */
package vlad.app.files.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import vlad.app.files.API.VK;
import vlad.app.files.API.VKException;
import vlad.app.files.API.VKListener;
import vlad.app.files.API.VKLoader;
import vlad.app.files.Adapters.AudioAdapter;
import vlad.app.files.Adapters.CatalogAdapter;
import vlad.app.files.Adapters.PagesAdapter;
import vlad.app.files.BaseActivity;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Help.RecyclerListView;
import vlad.app.files.Help.SwipeBackLayout;
import vlad.app.files.Models.AlbumModel;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Models.CatalogModel;
import vlad.app.files.Models.PageModel;
import vlad.app.files.Player.MediaController;
import vlad.app.files.R;
import vlad.app.files.VKActivity;

public abstract class AppPage extends Fragment implements SwipeBackLayout.SwipeBackListener, VKListener {

    private RecyclerListView list;
    private SwipeRefreshLayout swipe;
    private View progress;
    private View login_vk;
    private TextView msg;
    private Toolbar toolbar;
    private ImageView ivShadow;

    /**
     * True from start() until result or error; while set, scrolling near the end starts no further
     * page load.
     */
    private boolean loading = false;
    /**
     * Marks the pending load as a next page, so result appends its items instead of building a new
     * adapter.
     */
    private boolean isAdd = false;
    /**
     * True when the subclass gave no loader; pull-to-refresh then only stops the spinner and
     * paging is off.
     */
    private boolean notLoader = false;

    private SwipeBackLayout swipeBackLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The shadow sits under the swipe-back container and fades as the page is dragged aside.
        RelativeLayout r = new RelativeLayout(getContext());

        swipeBackLayout = new SwipeBackLayout(getContext());
        swipeBackLayout.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        swipeBackLayout.setSwipeBackActivity(this);
        swipeBackLayout.addView(inflater.inflate(R.layout.list_page, container, false));

        ivShadow = new ImageView(getContext());
        ivShadow.setBackgroundColor(getResources().getColor(R.color.black_p50));
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        r.addView(ivShadow, lParams);
        r.addView(swipeBackLayout);

        return r;
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        // Example: with the page dragged a quarter of the way, fractionScreen 0.25 gives shadow
        // alpha 0.75; fully dragged gives 0.
        ivShadow.setAlpha(1 - fractionScreen);
    }

    /**
     * Works only after onActivityCreated has found the toolbar, which is why subclasses may call
     * it from onPage.
     */
    public void setSubTitle(String st) {
        toolbar.setSubtitle(st);
    }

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

        Bundle ar = getArguments();
        // An empty Bundle means onPage never receives null.
        if (ar == null) {
            ar = new Bundle();
        }

        toolbar = getView().findViewById(R.id.toolbar);
        // onPage runs before getLoader and getAdapter, so subclass state it sets is ready for
        // them.
        toolbar.setTitle(onPage(ar));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).removeFragment(AppPage.this);
            }
        });

        VKLoader loader = getLoader(false, 0);
        if (loader != null) {
            loader.execute();
            notLoader = false;

            // Full-screen progress is shown until the loader calls start or result.
            progress.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
            msg.setVisibility(View.GONE);
        } else {
            // Without a loader the page shows an empty adapter and stays static.
            list.setAdapter(getAdapter(new ArrayList<>()));
            notLoader = true;

            progress.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
            msg.setVisibility(View.GONE);
        }

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (notLoader) {
                    swipe.setRefreshing(false);
                } else {
                    // Offset 0 with isAdd left false, so result replaces the whole adapter.
                    getLoader(true, 0).execute();
                }
            }
        });

        // When the VK app is installed, the login prompt uses its SDK auth action instead of the
        // in-app VKActivity.
        final boolean isVK = AndroidUtilities.isPackageExisted("com.vkontakte.android");
        if (!VK.getInstance().checkLogin()) {
            swipe.setVisibility(View.GONE);
            login_vk.setVisibility(View.VISIBLE);

            // Offers the in-app login as an alternative route when the VK app exists.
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
                // Both routes use request code 1; the VK intent requests the listed permission
                // scope.
                if (isVK) {
                    intent = new Intent("com.vkontakte.android.action.SDK_AUTH", null)
                            .putExtra("version", "5.44")
                            .putExtra("client_id", Integer.valueOf(getString(R.string.api_app)))
                            .putExtra("scope", "friends,audio,status,wall,groups,offline");
                }
                startActivityForResult(intent, 1);
            }
        });

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Until the plugin is present every click asks the activity to handle the plugin
                // instead.
                if (!AndroidUtilities.isPlugin()) {
                    ((BaseActivity) getActivity()).plugin();
                } else {
                    Log.e("listViewClick", "position: " + position);

                    RecyclerView.Adapter adapter = list.getAdapter();
                    Log.e("listViewClick", "adapter: " + adapter);

                    if (adapter instanceof AudioAdapter) {
                        Object item = ((AudioAdapter) adapter).getItems().get(position);
                        if (item instanceof AlbumModel) {
                            ((BaseActivity) getActivity()).addFragment(
                                    AlbumPage.newInstance((AlbumModel) item));
                        } else if (item instanceof AudioModel) {
                            // The adapter's items may hold non-audio entries while getAudios holds
                            // tracks only, so the position is shifted by the size gap.
                            ArrayList<AudioModel> audios = ((AudioAdapter) adapter).getAudios();

                            // map the list position to an index in the audio-only list
                            int itemsSize = ((AudioAdapter) adapter).getItems().size();
                            // Example: 10 items, 8 audios and position 5 give difference 2 and
                            // index 3; this matches when the non-audio entries all come first.
                            int difference = Math.abs(audios.size() - itemsSize);
                            int i = Math.abs(position - difference);

                            MediaController.getInstance().playAudio(audios, i);
                        }
                    } else if (adapter instanceof PagesAdapter) {
                        Object item = ((PagesAdapter) adapter).getItems().get(position);
                        if (item instanceof PageModel) {
                            ((BaseActivity) getActivity()).addFragment(
                                    OwnerMusic.newInstance(((PageModel) item).id));
                        }
                    } else if (adapter instanceof CatalogAdapter) {
                        Object item = ((CatalogAdapter) adapter).getItems().get(position);
                        if (item instanceof CatalogModel) {
                            CatalogModel catalogItem = (CatalogModel) item;
                            // Non-negative owner ids open MzkList, negative ones open WallList
                            // with the catalog hash.
                            if (catalogItem.ownerId >= 0) {
                                ((BaseActivity) getActivity()).addFragment(
                                        MzkList.newInstance(catalogItem.title, catalogItem.ownerId));
                            } else {
                                ((BaseActivity) getActivity()).addFragment(
                                        WallList.newInstance(catalogItem.title, catalogItem.ownerId, catalogItem.hash));
                            }
                        }
                    }
                }
            }
        });

        list.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                if (!AndroidUtilities.isPlugin()) {
                    ((BaseActivity) getActivity()).plugin();
                } else {
                    RecyclerView.Adapter adapter = list.getAdapter();

                    // Only audio items react to a long click, opening their info; returning false
                    // reports the event as not consumed.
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
                // Without a loader there is nothing to page.
                if (!notLoader) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // The adapter's total item count also serves as the offset of the next
                    // page.
                    int itemCount = recyclerView.getAdapter().getItemCount();
                    // The adapter's item count doubles as the next page's offset.
                    int lastVisibleItem = manager.findLastVisibleItemPosition();

                    // load the next page when near the end of the list
                    if (lastVisibleItem > 0 && lastVisibleItem > itemCount - 5)
                        if (!loading) {
                            // Set before execute so result knows to append; the refresh spinner
                            // stands in for the full-screen progress bar.
                            isAdd = true;
                            swipe.setRefreshing(true);
                            getLoader(false, itemCount).execute();
                        }
                }
            }
        });
    }

    @Override
    public void start() {
        this.loading = true;

        login_vk.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);
        // During a pull-to-refresh or page load the spinner is already running, so the list stays
        // visible; otherwise the full-screen progress bar replaces it.
        if (!swipe.isRefreshing()) {
            progress.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        }
    }

    @Override
    public void result(Object result) {
        try {
            boolean noResult = false;
            this.loading = false;

            swipe.setRefreshing(false);
            progress.setVisibility(View.GONE);

            if (result == null) {
                noResult = true;
            } else {
                // Loaders return an ArrayList of models; a null result goes straight to the
                // no-result state.
                ArrayList items = (ArrayList) result;
                if (isAdd) {
                    isAdd = false;
                    // Size is taken before appending so only the new range is announced, e.g. 26
                    // existing plus 20 new gives an insert of 20 at 26.
                    int size = list.getAdapter().getItemCount();
                    items.removeAll(Collections.singleton(null));
                    for (int i = 0; i < items.size(); i++) {
                        // Only an AudioAdapter is appended to; with any other adapter the count is
                        // unchanged and an empty range is announced.
                        if (list.getAdapter() instanceof AudioAdapter)
                            ((AudioAdapter) list.getAdapter()).getItems().add(items.get(i));
                    }
                    int newSize = list.getAdapter().getItemCount();
                    try {
                        list.getAdapter().notifyItemRangeInserted(size, newSize - size);
                    } catch (IllegalStateException e) { }
                } else {
                    // A fresh load with no items shows the no-result state instead of an empty
                    // list.
                    if (items.size() == 0) {
                        noResult = true;
                    } else {
                        swipe.setVisibility(View.VISIBLE);
                        list.setAdapter(getAdapter(items));
                    }
                }
            }

            if (noResult) {
                swipe.setVisibility(View.GONE);
                // An empty result while logged out points to the login prompt rather than the
                // message.
                if (!VK.getInstance().checkLogin()) {
                    login_vk.setVisibility(View.VISIBLE);
                } else {
                    msg.setVisibility(View.VISIBLE);
                }
            }
        } catch (NullPointerException npe) {
            // A null hit above still clears the loading state and both spinners so later loads are
            // not blocked.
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
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void error(VKException e) {
        // As in result(), the load is over: paging may ask again and a refresh replaces the list.
        loading = false;
        isAdd = false;
        swipe.setRefreshing(false);
        swipe.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        // Error code 5 is handled as a login problem and shows the login prompt; any other code
        // shows the error text.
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
     * Returns the toolbar title and may also set subclass state from the arguments, which is never
     * null.
     */
    protected abstract String onPage(Bundle bundle);
    /**
     * May return null to make the page static; offset is the number of items already in the
     * adapter.
     */
    protected abstract VKLoader getLoader(boolean isPullToRefresh, int offset);
    /**
     * Called with each freshly loaded list, or an empty one when there is no loader.
     */
    protected abstract RecyclerView.Adapter getAdapter(ArrayList items);

}
