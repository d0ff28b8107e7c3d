/*
 * Searches VK audio through the "audio.search" method and shows the tracks in one list, which
 * shows saved search history instead when there are no results. Submitting a query or confirming
 * the filter dialog loads the first page; scrolling near the end loads further pages of 25 and
 * appends them. The request goes through VKLoader with this fragment as its listener, so start and
 * result set and clear the shared flags. Those flags (loading, isAdd, notLoader) keep the scroll
 * listener from issuing overlapping or premature page requests. Tapping a history row resubmits
 * that query, and tapping a track plays the loaded list from that position.
 */
package vlad.app.files.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

import vlad.app.files.API.Params;
import vlad.app.files.API.SQLDatabase;
import vlad.app.files.API.VK;
import vlad.app.files.API.VKException;
import vlad.app.files.API.VKListener;
import vlad.app.files.API.VKLoader;
import vlad.app.files.Adapters.AudioAdapter;
import vlad.app.files.Adapters.SearchHistoryAdapter;
import vlad.app.files.BaseActivity;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Help.RecyclerListView;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Player.MediaController;
import vlad.app.files.R;

public class SearchFragment extends Fragment implements VKListener
{
    /**
     * Query from the last submit, reused by scroll paging and by the filter dialog's reload.
     */
    private String q = "";
    private RecyclerListView list;
    private SwipeRefreshLayout swipe;
    /**
     * loading blocks a second page request while one is running; isAdd tells result to append
     * rather than replace; notLoader turns scroll paging off until a result has arrived.
     */
    private boolean loading = false, isAdd = false, notLoader = false;
    private SearchView search_view;
    private View login_vk;
    private TextView msg;
    /**
     * Sent as request parameters: lyrics and performer_only are 0 or 1 from the dialog checkboxes,
     * and sort is the spinner position, starting at 2.
     */
    private int lyrics = 0, performer_only = 0, sort = 2;
    private View progress;
    /**
     * Past queries read from SQLDatabase on a background thread; setSearchHistory shows them only
     * when this list is non-empty.
     */
    private ArrayList<String> qFromHistory;

    /**
     * Builds a request from the current q and filter fields and hands the parsed tracks to result
     * through this fragment's listener callbacks.
     */
    private void getLoader(boolean start, final int offset)
    {
        new VKLoader(this)
        {
            @Override
            protected Object background() throws VKException
            {
                ArrayList<AudioModel> audios = new ArrayList<>();
                Params params = new Params("audio.search");
                params.put("q", q);
                params.put("lyrics", lyrics);
                params.put("performer_only", performer_only);
                params.put("sort", sort);
                params.put("count", 25);
                // No offset is sent for the first page, only for pages appended while scrolling.
                if (offset != 0)
                    params.put("offset", offset);
                try
                {
                    JSONArray vkArray = VK.getInstance().api(params).getJSONArray("items");
                    for (int i = 0; i < vkArray.length(); i++)
                    {
                        audios.add(AudioModel.parse(vkArray.getJSONObject(i)));
                    }
                }
                catch (JSONException | VKException | NullPointerException ignored)
                {

                }
                // Drops null entries that AudioModel.parse added, so adapters only receive real
                // tracks.
                audios.removeAll(Collections.singleton(null));
                return audios;
            }
        }.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Views come from the layout inflated in onCreateView, which has already run by this
        // callback.
        progress = getView().findViewById(R.id.progressBar);
        login_vk = getView().findViewById(R.id.login_vk);
        msg = getView().findViewById(R.id.msg);
        list = getView().findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        swipe = getView().findViewById(R.id.swipe);
        //Show
        progress.setVisibility(View.GONE);
        swipe.setVisibility(View.VISIBLE);
        msg.setVisibility(View.GONE);
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.search_filtres);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((BaseActivity) getActivity()).removeFragment(SearchFragment.this);
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                int id = item.getItemId();
                boolean handled = false;
                if (id == R.id.filtres)
                {
                    handled = true;
                    openFilters();
                }
                return handled;
            }
        });
        // Scroll paging stays off while the history list is showing; result clears this flag.
        notLoader = true;
        // Starts as an empty list, so a setSearchHistory call that runs before the thread finishes
        // leaves the list unchanged.
        qFromHistory = new ArrayList<>();
        // Reads history off the main thread, then posts setSearchHistory back to the UI thread
        // because it replaces the list adapter.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                qFromHistory = SQLDatabase.getSearchHistory();
                AndroidUtilities.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setSearchHistory();
                    }
                });
            }
        }).start();
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                RecyclerView.Adapter adapter = list.getAdapter();
                // A history row puts its text in the search box and submits it, which runs
                // onQueryTextSubmit; a track row hands the whole loaded list and the tapped
                // position to the player.
                if (adapter instanceof SearchHistoryAdapter)
                {
                    search_view.setQuery(((SearchHistoryAdapter) adapter).getText(position), true);
                    ((BaseActivity) getActivity()).ads();
                } else if (adapter instanceof AudioAdapter)
                {
                    MediaController.getInstance().playAudio(((AudioAdapter) adapter).getAudios(), position);
                }
            }
        });
        //SearchView
        search_view = getView().findViewById(R.id.search_view);
        // Opens the search field expanded as soon as the screen appears.
        search_view.setIconified(false);
        search_view.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                ((BaseActivity) getActivity()).removeFragment(SearchFragment.this);
                return true;
            }
        });
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Stores the query for later pages, records it in history, and loads from offset
                // 0; isAdd is false here, so result replaces the adapter.
                q = query;
                SQLDatabase.addSearchHistory(query);
                getLoader(false, 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Returning false leaves text changes to the SearchView's default handling;
                // nothing loads until submit.
                return false;
            }
        });
        list.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy)
            {
                super.onScrolled(rv, dx, dy);
                // No paging while history is shown or before the first result.
                if (!notLoader)
                {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                    // With 25 items, the last visible position 21 passes (21 > 20) and requests
                    // offset 25, so loading starts within the last four rows. The > 0 check keeps an
                    // empty or one-row list from triggering it.
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = rv.getAdapter().getItemCount();
                    if (lastVisibleItem > 0 && lastVisibleItem > totalItemCount - 5)
                        if (!loading)
                        {
                            // Set before the request so result appends this page; refreshing keeps
                            // the list visible instead of the full-screen progress bar.
                            isAdd = true;
                            swipe.setRefreshing(true);
                            getLoader(false, totalItemCount);
                        }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void error(VKException error)
    {

    }

    public static SearchFragment newInstance()
    {
        return new SearchFragment();
    }

    @Override
    public void start()
    {
        // While the swipe indicator is active (a page being appended) the list stays visible; a
        // fresh search swaps it for the progress bar.
        loading = true;
        login_vk.setVisibility(View.GONE);
        msg.setVisibility(View.GONE);
        if (!swipe.isRefreshing())
        {
            progress.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        }
    }

    @Override
    public void result(Object result)
    {
        hideKeyboard();
        // Re-enables scroll paging now that the list may hold results.
        notLoader = false;
        try
        {
            loading = false;
            boolean noResult = false;
            swipe.setRefreshing(false);
            progress.setVisibility(View.GONE);
            if (result == null)
                noResult = true;
            else
            {
                final ArrayList<AudioModel> items = (ArrayList<AudioModel>) result;
                if (isAdd)
                {
                    isAdd = false;
                    // Example: 25 tracks shown, 25 more arrive, so lastItem is 25, newSize is 50,
                    // and rows 25 to 49 are announced as inserted.
                    final int lastItem = list.getAdapter().getItemCount();
                    items.removeAll(Collections.singleton(null));
                    for (int i = 0; i < items.size(); i++)
                    {
                        // Tracks are appended only when the list holds an AudioAdapter; under a
                        // history adapter nothing is added and the inserted range is 0.
                        if (list.getAdapter() instanceof AudioAdapter)
                            ((AudioAdapter) list.getAdapter()).getItems().add(items.get(i));
                    }
                    int newSize = list.getAdapter().getItemCount();
                    try
                    {
                        list.getAdapter().notifyItemRangeInserted(lastItem, newSize - lastItem);
                    }
                    catch (IllegalStateException ignored)
                    {

                    }
                } else if (items.size() == 0)
                {
                    noResult = true;
                } else
                {
                    swipe.setVisibility(View.VISIBLE);
                    swipe.setBackgroundColor(AndroidUtilities.getColor(R.color.colorWhile));
                    // Replaces the history adapter; the "search" tag matches the listener removed
                    // in onDestroyView.
                    list.setAdapter(new AudioAdapter(items, "search"));
                }
            }
            if (noResult)
            {
                swipe.setVisibility(View.GONE);
                // Without a VK login the list is hidden and the login prompt shown; with one,
                // history is shown in place of results.
                if (!VK.getInstance().checkLogin())
                    login_vk.setVisibility(View.VISIBLE);
                else
                {
                    swipe.setVisibility(View.VISIBLE);
                    setSearchHistory();
                }
            }
        }
        catch (NullPointerException ignored)
        {
            // On a null pointer the screen falls back to history and loading is cleared, so a
            // later scroll can request again.
            swipe.setVisibility(View.VISIBLE);
            setSearchHistory();
            loading = false;
            swipe.setRefreshing(false);
            progress.setVisibility(View.GONE);
        }
    }

    private void hideKeyboard()
    {
        // Any failure, for example when the fragment has no context or view, leaves the keyboard
        // as it is.
        try
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        catch (Exception ignored)
        {

        }
    }

    private void openFilters()
    {
        // Each checkbox and the spinner write the filter fields as soon as they change, so even a
        // cancelled dialog keeps its new values for the next request.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.filtres, null, false);
        CheckBox hd = v.findViewById(R.id.hd);
        hd.setChecked(lyrics == 1);
        hd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                lyrics = isChecked ? 1 : 0;
            }
        });
        CheckBox my = v.findViewById(R.id.my);
        my.setChecked(performer_only == 1);
        my.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                performer_only = isChecked ? 1 : 0;
            }
        });
        Spinner sort_ = v.findViewById(R.id.sort);
        // The spinner position is used directly as the sort value.
        sort_.setSelection(sort);
        sort_.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition,
                                       long selectedId)
            {
                sort = selectedItemPosition;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(v).setPositiveButton("ОК", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // Reloads the first page with the current q and the new filters.
                        getLoader(false, 0);
                        ((BaseActivity) getActivity()).ads();
                    }
                }
        );
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                ((BaseActivity) getActivity()).ads();
            }
        })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        ((BaseActivity) getActivity()).ads();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        ((BaseActivity) getActivity()).ads();
                    }
                })
                .create().show();
    }

    private void setSearchHistory()
    {
        // With no history the list keeps whatever adapter it already has.
        if (qFromHistory.size() != 0)
            list.setAdapter(new SearchHistoryAdapter(qFromHistory));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Uses the same "search" tag given to AudioAdapter in result.
        MediaController.getInstance().removeMusicListener("search");
    }
}
