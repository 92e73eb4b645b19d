package com.dorderio.core.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.flyers.R;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

/**
 * A dialog showing a list: a {@link Recycler} over the layout's list "rv", with its pull-to-refresh
 * "srl" and empty view "tvEmpty" when the layout has them (the default layout is fragment_list).
 * Subclasses fetch the items ({@link #fetchItems}) and make the rows ({@link #getItemLayoutId},
 * {@link #createViewHolder}); the list is set up with the dialog's content, loads on resume and is
 * released with the views.
 *
 * <p>A fragment can't implement the Recycler interface in Kotlin (its final getActivity() stands
 * for the interface's activity), so this Java class implements it; the interface's defaults are
 * inherited, except where the fragment has a member of the same name.
 */
public abstract class RecyclerDialogFragment<T> extends DialogScreenFragment implements Recycler<T> {

    //region State

    protected final List<T> items = new ArrayList<>();
    private final Mutex itemsLock = MutexKt.Mutex(false);
    private final Mutex loadLock = MutexKt.Mutex(false);
    private boolean loading;
    private boolean scrolling;
    private boolean refreshPending;
    private int scrollPosition = -1;
    private GridLayoutManager.SpanSizeLookup spanSizeLookup;
    private RecyclerView.SmoothScroller smoothScroller;
    private RecyclerView.OnScrollListener liftOnScrollListener;
    private long refreshDataAge;

    @Override
    public RecyclerView getRecyclerView() {
        final View view = getView();
        final RecyclerView recyclerView = view != null ? (RecyclerView) view.findViewById(R.id.rv) : null;
        if (recyclerView == null)
            throw new IllegalStateException("The layout of " + getClass().getSimpleName() + " has no list");
        return recyclerView;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public ToolbarActivity getToolbarActivity() {
        final FragmentActivity activity = getActivity();
        return activity instanceof ToolbarActivity ? (ToolbarActivity) activity : null;
    }

    @Override
    public List<T> getItems() {
        return items;
    }

    @Override
    public View getEmptyView() {
        final View view = getView();
        return view != null ? view.findViewById(R.id.tvEmpty) : null;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        final View view = getView();
        return view != null ? (SwipeRefreshLayout) view.findViewById(R.id.srl) : null;
    }

    @Override
    public CoroutineScope getScope() {
        return LifecycleOwnerKt.getLifecycleScope(this);
    }

    @Override
    public Mutex getItemsLock() {
        return itemsLock;
    }

    @Override
    public Mutex getLoadLock() {
        return loadLock;
    }

    @Override
    public LayoutInflater getInflater() {
        return getLayoutInflater();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(final boolean value) {
        loading = value;
    }

    @Override
    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public void setScrolling(final boolean value) {
        scrolling = value;
    }

    @Override
    public boolean getRefreshPending() {
        return refreshPending;
    }

    @Override
    public void setRefreshPending(final boolean value) {
        refreshPending = value;
    }

    @Override
    public int getScrollPosition() {
        return scrollPosition;
    }

    @Override
    public void setScrollPosition(final int value) {
        scrollPosition = value;
    }

    @Override
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    @Override
    public void setSpanSizeLookup(final GridLayoutManager.SpanSizeLookup value) {
        spanSizeLookup = value;
    }

    @Override
    public RecyclerView.SmoothScroller getSmoothScroller() {
        return smoothScroller;
    }

    @Override
    public void setSmoothScroller(final RecyclerView.SmoothScroller value) {
        smoothScroller = value;
    }

    @Override
    public RecyclerView.OnScrollListener getLiftOnScrollListener() {
        return liftOnScrollListener;
    }

    @Override
    public void setLiftOnScrollListener(final RecyclerView.OnScrollListener value) {
        liftOnScrollListener = value;
    }

    @Override
    public long getRefreshDataAge() {
        return refreshDataAge;
    }

    @Override
    public void setRefreshDataAge(final long value) {
        refreshDataAge = value;
    }

    //endregion

    //region Dialog

    /** The default layout, the last of the layout's names (a subclass gives any of them) */
    @Override
    public int getLayout() {
        return R.layout.fragment_list;
    }

    /** The rows of an options list ({@link FileSourceItem}s): android's one-line row, the last name of the row layout */
    @Override
    public int getLayoutId(final int viewType) {
        return android.R.layout.simple_list_item_1;
    }

    /** The rows of an options list: each option's icon and title ({@link FileSourceViewHolder}), the last name of the row holder */
    @Override
    public com.dorderio.core.base.recycler.RecyclerViewHolder<T> createViewHolderFor(final View v, final int viewType) {
        return new FileSourceViewHolder<>(this, v);
    }

    /** Sets the list up, then the rest of the dialog's views ({@link #onCreateView(Bundle)}) */
    @Override
    public void setUpContent(final Bundle savedInstanceState) {
        Recycler.DefaultImpls.createView(this, savedInstanceState);
        super.setUpContent(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasList())
            Recycler.DefaultImpls.onResume(this);
    }

    @Override
    public void onPause() {
        if (hasList())
            Recycler.DefaultImpls.onPause(this);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (hasList())
            Recycler.DefaultImpls.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Recycler.DefaultImpls.saveInstanceState(this, outState);
    }

    /** The list hears the app's events (its onEvent… methods) from its creation to its end ({@link #onDestroy}) */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.dorderio.app.utilities.EventBusRegistrationKt.registerToEventBus(this);
    }

    /** The dialog's own end: the list's views are released with the dialog's ({@link #onDestroyView}) */
    @Override
    public void onDestroy() {
        com.dorderio.app.utilities.EventBusRegistrationKt.unregisterFromEventBus(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (hasList())
            Recycler.DefaultImpls.onDestroyView(this);
        super.onDestroyView();
    }

    /** The items shown ({@link #getItems}) */
    public List<T> getList() {
        return getItems();
    }

    /** The list view ({@link #getRecyclerView}) */
    public RecyclerView getListView() {
        return getRecyclerView();
    }

    /** Shows the items of the cache again ({@link Recycler#reloadData}), after what they show changed */
    public void refreshList() {
        Recycler.DefaultImpls.reloadData(this);
    }

    /** The key the list's items are cached under: its data key unless a subclass says */
    public String getCacheKey() {
        return getDataKey();
    }

    /** The items kept for the list ({@link #getCache}); a subclass gives them */
    public List<T> getCachedItems() {
        return Recycler.DefaultImpls.getCache(this);
    }

    @Override
    public List<T> getCache() {
        return getCachedItems();
    }

    /** A fetch shows the items of the cache, then refreshes them from the network ({@link #refreshFromNetwork}) */
    @Override
    public void fetchItems(final boolean refresh) {
        setItems(getCache());
        refreshFromNetwork();
    }

    /** Shows {@code items} in place of those shown ({@link #updateFontList}) */
    @Override
    public void showItems(final java.util.Collection<? extends T> items) {
        updateFontList(items);
    }

    /** Shows {@code items} in place of those shown ({@link Recycler#updateItems}); null empties the list while it loads */
    public void updateFontList(final java.util.Collection<? extends T> items) {
        Recycler.DefaultImpls.updateItems(this, items);
    }

    /** The list's items changed ({@link Recycler#onItemsChanged}) */
    public void onItemsChanged() {
        onItemsChanged(getItems());
    }

    /** Starts the pull-to-refresh animation ({@link Recycler#setRefreshing}) */
    public void startRefreshing() {
        setRefreshing(true);
    }

    /** True while the dialog's view, with its list, exists: the list can show what it is given */
    public boolean isReady() {
        return hasList();
    }

    /** True while the dialog's view, with its list, exists */
    private boolean hasList() {
        final View view = getView();
        return !fallbackLayoutUsed && view != null && view.findViewById(R.id.rv) instanceof RecyclerView;
    }

    //endregion

    /** A row of the list; a clickable row (a picker's rows are, unless they say) passes its taps to {@link #onItemClick} */
    public abstract class ItemViewHolder extends com.dorderio.core.base.recycler.ItemViewHolder<T> {
        public ItemViewHolder(final View itemView, final boolean clickable) {
            super(RecyclerDialogFragment.this, itemView, clickable);
        }

        public ItemViewHolder(final View itemView) {
            this(itemView, true);
        }
    }

    /** Same as {@link ItemViewHolder}, under the name some lists use */
    public abstract class ItemHolder extends ItemViewHolder {
        public ItemHolder(final View itemView, final boolean clickable) {
            super(itemView, clickable);
        }

        public ItemHolder(final View itemView) {
            this(itemView, true);
        }
    }

    /** Same as {@link ItemViewHolder}, under the name the app's lists use */
    public abstract class ViewHolder extends ItemViewHolder {
        public ViewHolder(final View itemView, final boolean clickable) {
            super(itemView, clickable);
        }

        public ViewHolder(final View itemView) {
            this(itemView, true);
        }
    }

    /** A header row of the list */
    public abstract class HeaderViewHolder extends ItemViewHolder {
        public HeaderViewHolder(final View itemView) {
            super(itemView, false);
        }
    }

}
