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
 * A screen showing a list: a {@link Recycler} over the layout's list "rv", with its pull-to-refresh
 * "srl" and empty view "tvEmpty" when the layout has them (the default layout is fragment_list).
 * Subclasses fetch the items ({@link #fetchItems}) and make the rows ({@link #getItemLayoutId},
 * {@link #createViewHolder}); the list is set up with the screen's content, loads on resume and is
 * released with the views.
 *
 * <p>A fragment can't implement the Recycler interface in Kotlin (its final getActivity() stands
 * for the interface's activity), so this Java class implements it; the interface's defaults are
 * inherited, except where the fragment has a member of the same name.
 */
public abstract class RecyclerFragment<T> extends ScreenFragment implements Recycler<T> {

    //region State

    private final List<T> items = new ArrayList<>();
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
        return scrollPosition < 0 ? initialScrollPosition() : scrollPosition;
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

    //region Hooks the screens on this one override

    /** Whether the user may select items; the list's own answer ({@link #getSupportsSelection}) unless a screen says */
    public boolean isSelectable() {
        return getSupportsSelection();
    }

    @Override
    public boolean isItemSelectable() {
        return isSelectable();
    }

    /** Whether the item at {@code position} is the selected one; none by default */
    public boolean isSelected(final int position) {
        return false;
    }

    /** The items the screen already holds, shown in place of the list's cache ({@link #getCache}); null for none */
    public List<T> getCachedItems() {
        return null;
    }

    @Override
    public List<T> getCache() {
        final List<T> cached = getCachedItems();
        return cached != null ? cached : getFilteredItems();
    }

    /**
     * Shows the items the screen holds again: those it makes at once ({@link #loadItems}), else its
     * cache ({@link #reloadData}); screens call it once their own fetch ({@link #refreshFromNetwork})
     * has what they show, so it fetches nothing itself
     */
    @Override
    public void refresh() {
        final List<T> own = loadItems();
        if (own != null)
            showItems(own);
        else
            reloadData();
    }

    /** The screen's layout, with the list "rv" ({@link #getContentLayoutId}) */
    public int layoutId() {
        return R.layout.fragment_list;
    }

    /** The position the list scrolls to when it is made, while none was saved; -1 for none */
    public int initialScrollPosition() {
        return -1;
    }

    /** Whether the list must be fetched again ({@link #getNeedsRefresh}): when the data it has is stale or missing */
    public boolean isRefreshNeeded() {
        return needsNetworkRefresh();
    }

    /** Same as {@link #isRefreshNeeded}: the list's own answer unless a screen says */
    public boolean needsNetworkRefresh() {
        return Recycler.super.getNeedsRefresh();
    }

    @Override
    public boolean getNeedsRefresh() {
        return isRefreshNeeded();
    }

    /** What a refresh fetches besides the list, for screens that fetch more than one thing; 0 for the list only */
    public int getRefreshType() {
        return 0;
    }

    /** The items shown once the screen's filter is applied; the list's own ({@link #getInitialItems}) unless a screen filters */
    public List<T> getFilteredItems() {
        return getInitialItems();
    }

    /** The screen's menu resource ({@link #getMenuId}); -2 for none */
    public int getMenuRes() {
        return super.getMenuId();
    }

    @Override
    public int getMenuId() {
        return getMenuRes();
    }

    /** The list was given the items {@code result} ({@link #onItemsChanged}) */
    public void onItemsLoaded(final java.util.Collection<? extends T> result) {
    }

    @Override
    public void onItemsChanged(final java.util.Collection<? extends T> items) {
        Recycler.super.onItemsChanged(items);
        onItemsLoaded(items);
    }

    /** Whether the screen's items need a Facebook sign-in first */
    public boolean needsFacebookSignIn() {
        return false;
    }

    /** Whether the screen's items can be searched */
    public boolean isSearchable() {
        return false;
    }

    //endregion

    //region Screen

    @Override
    public int getLayoutId() {
        return getContentLayoutId();
    }

    /** The screen's layout, with the list "rv" (fragment_list unless a subclass says) */
    public int getContentLayoutId() {
        return layoutId();
    }

    /** Sets the screen's views up: the list's own first ({@link #initView}) */
    @Override
    public void onCreateView(final Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        initView(savedInstanceState);
    }

    /** Sets up what the screen adds to its list, once the list is made; nothing by default */
    public void initView(final Bundle savedInstanceState) {
    }

    /** The view {@code id} of the screen's content, or null ({@link #findViewByIdCached}) */
    public View findCachedView(final int id) {
        return findViewByIdCached(id);
    }

    /** The view {@code id} of the screen's content, or null; subclasses may keep the views they looked up */
    public View findViewByIdCached(final int id) {
        final View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    /** The empty list's action was tapped (its button); subclasses act on it */
    public void onEmptyAction() {
    }

    /** Whether the rows are announced as buttons rather than as the cells of a list: while a screen reader runs */
    public boolean getUseButtonsInsteadOfCells() {
        final android.content.Context context = getContext();
        final android.view.accessibility.AccessibilityManager manager = context != null
            ? (android.view.accessibility.AccessibilityManager) context.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE)
            : null;
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Lets a screen reader announce the rows as buttons ({@link #getUseButtonsInsteadOfCells}): the
     * list no longer describes itself as a collection, and each row as a cell of it.
     */
    public void setupButtons() {
        final RecyclerView recyclerView = getRecyclerView();
        recyclerView.setAccessibilityDelegateCompat(new androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate(recyclerView) {
            @Override
            public void onInitializeAccessibilityNodeInfo(final View host, final androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCollectionInfo(null);
            }

            @Override
            public androidx.core.view.AccessibilityDelegateCompat getItemDelegate() {
                return new androidx.core.view.AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(final View row, final androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(row, info);
                        info.setCollectionItemInfo(null);
                        info.setClassName(android.widget.Button.class.getName());
                    }
                };
            }
        });
    }

    /** Sets the list up, then the rest of the screen's views ({@link #onCreateView(Bundle)}) */
    @Override
    public void initContent(final Bundle savedInstanceState) {
        Recycler.DefaultImpls.createView(this, savedInstanceState);
        super.initContent(savedInstanceState);
    }

    /** The list lifts the app bar while the screen is visible */
    @Override
    public void onUserVisibilityChanged(final boolean visible) {
        super.onUserVisibilityChanged(visible);
        if (hasList()) {
            if (visible)
                addLiftOnScroll();
            else
                removeLiftOnScroll(false);
        }
    }

    /** The screen's menu is the one it names ({@link #getMenuId}) */
    @Override
    public int getMenu() {
        return getMenuId();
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

    /** The screen's own end (it leaves the app's events there); the list's views are released with the screen's ({@link #onDestroyView}) */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (hasList()) {
            removeLiftOnScroll(true);
            Recycler.DefaultImpls.onDestroyView(this);
        }
        super.onDestroyView();
    }

    /** True while the screen's view, with its list, exists */
    private boolean hasList() {
        final View view = getView();
        return !getInflateFailed() && view != null && view.findViewById(R.id.rv) instanceof RecyclerView;
    }

    //endregion

    /** A row of the list; a clickable row passes its taps to {@link #onItemClick} */
    public abstract class ItemViewHolder extends com.dorderio.core.base.recycler.ItemViewHolder<T> {
        public ItemViewHolder(final View itemView, final boolean clickable) {
            super(RecyclerFragment.this, itemView, clickable);
        }

        public ItemViewHolder(final View itemView) {
            this(itemView, false);
        }
    }

    /** Same as {@link ItemViewHolder}, under the name some lists use */
    public abstract class ItemHolder extends ItemViewHolder {
        public ItemHolder(final View itemView, final boolean clickable) {
            super(itemView, clickable);
        }

        public ItemHolder(final View itemView) {
            this(itemView, false);
        }
    }

    /** A row that shows no item of the list (a header or footer row); it binds nothing */
    public class StaticViewHolder extends ItemViewHolder {
        public StaticViewHolder(final View itemView) {
            super(itemView, false);
        }
    }

    /** Same as {@link ItemViewHolder}, under the name the app's lists use */
    public abstract class ViewHolder extends ItemViewHolder {
        public ViewHolder(final View itemView, final boolean clickable) {
            super(itemView, clickable);
        }

        public ViewHolder(final View itemView) {
            this(itemView, false);
        }
    }

    /** A header row: it shows no item of the list, and {@link #bindHeader} fills it for its position */
    public abstract class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(final View itemView) {
            super(itemView);
        }

        /** Fills the header row shown at {@code position} */
        public void bindHeader(final int position) {
        }

        @Override
        public void onPosition(final int position) {
            super.onPosition(position);
            bindHeader(position);
        }
    }

    /**
     * A row shown in place of items (such as "nothing found"): its text view {@link #tvText} (the
     * layout's "tvEmpty", or the first text of the row) is set by {@link #refreshText} each time the
     * row is shown.
     */
    public abstract class PlaceholderViewHolder extends ViewHolder {
        /** The row's text */
        public final android.widget.TextView tvText;

        public PlaceholderViewHolder(final View itemView) {
            super(itemView);
            tvText = findText(itemView);
        }

        /** Sets the row's text ({@link #tvText}) */
        public abstract void refreshText();

        @Override
        public void onPosition(final int position) {
            refreshText();
        }

        @Override
        public void bind(final int position, final T item) {
            refreshText();
        }

        private android.widget.TextView findText(final View view) {
            final View empty = view.findViewById(R.id.tvEmpty);
            if (empty instanceof android.widget.TextView)
                return (android.widget.TextView) empty;
            if (view instanceof android.widget.TextView)
                return (android.widget.TextView) view;
            if (view instanceof android.view.ViewGroup) {
                final android.view.ViewGroup group = (android.view.ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    final android.widget.TextView text = findText(group.getChildAt(i));
                    if (text != null)
                        return text;
                }
            }
            return null;
        }
    }

}
