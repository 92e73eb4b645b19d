/*
 * Base activity for list screens. It implements Recycler over a RecyclerView that it finds by id
 * in the activity layout, and keeps the list's state in its own fields. Most behaviour goes to
 * Recycler.DefaultImpls, with the activity itself as the receiver. Subclasses override the small
 * defaults here (header count, empty row, spans, initial items), and the adapter from
 * createAdapter is handed this activity to call back into. Items come in through setItems,
 * appendAll, loadItems and prepareItems, which all end in Recycler's setItems. Lifecycle callbacks
 * forward to Recycler's handlers in a fixed order around the super calls, and toAdapterPosition
 * and toItemPosition shift indexes by the header rows.
 */
package com.dorderio.core.activity;

import com.dorderio.flyers.R;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Dimension;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import resources.ResourcesKt;

import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.view.Button;
import com.google.android.material.appbar.AppBarLayout;
import com.squareup.picasso.RequestCreator;

import recycler.EmptyView;
import recycler.PagerPage;
import com.dorderio.core.base.recycler.RecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

public abstract class RecyclerActivity<T> extends ToolbarActivity implements Recycler<T> {
    public final int getSelectedPosition() {
        return selectedPosition;
    }
    public final void setSelectedPosition(final int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * -1 means no row is selected; this class only stores the value through the accessors above.
     */
    public int selectedPosition = -1;
    /**
     * The one backing list for getItems. The field is final, so setItems and the other updates
     * change its contents rather than replace it.
     */
    public final List<T> items = new ArrayList<>();
    @Override
    public final List<T> getItems() {
        return items;
    }

    public boolean loading;
    @Override
    public final boolean isLoading() {
        return loading;
    }
    @Override
    public final void setLoading(final boolean loading) {
        this.loading = loading;
    }

    public boolean refreshEnabled;
    @Override
    public final boolean isRefreshEnabled() {
        return refreshEnabled;
    }
    @Override
    public final void setRefreshEnabled(final boolean refreshEnabled)
    {
        this.refreshEnabled = refreshEnabled;
    }

    /**
     * An overridable default
     */
    @Override
    public int getLayoutResId()
    {
        // hasRefreshButton returns false here, so the plain activity_list layout is used unless a
        // subclass turns the button on; getRefreshButton can only find bRefresh in whichever
        // layout this picks.
        return hasRefreshButton() ? R.layout.activity_list_with_refresh_button : R.layout.activity_list;
    }

    @Override
    public final LayoutInflater layoutInflater() {
        return getLayoutInflater();
    }

    @Override
    public boolean hasHeader() {
        return Recycler.DefaultImpls.hasHeader(this);
    }
    @Override
    public int getHeaderLayout()
    {
        return Recycler.DefaultImpls.getHeaderLayout(this);
    }
    @Override
    public int getHeaderCount()
    {
        // Extra rows placed before the items; together with hasHeader this offset feeds
        // toAdapterPosition and toItemPosition.
        return 0;
    }
    @Override
    @SuppressWarnings("unchecked")
    public List<T> getInitialItems()
    {
        // Kotlin's shared read-only empty list, cast through a raw type to List<T>; adding to it
        // throws UnsupportedOperationException.
        return (List) EmptyList.INSTANCE;
    }

    @Override
    public final boolean hasMoreItems() {
        return Recycler.DefaultImpls.hasMoreItems(this);
    }
    @Override
    public boolean isPagingEnabled() {
        return Recycler.DefaultImpls.isPagingEnabled(this);
    }
    @Override
    public int getPageSize()
    {
        return Recycler.DefaultImpls.getPageSize(this);
    }
    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public RecyclerView getRecyclerView()
    {
        // Looked up through getCachedView, so findViewById runs once after the view is found; it
        // is null while the layout has no rv view.
        return (RecyclerView) getCachedView(R.id.rv);
    }

    @Override
    public RecyclerView.Adapter<RecyclerViewHolder<T>> createAdapter() {
        // The adapter gets this activity as its Recycler, so it can call back into the methods of
        // this class.
        return new RecyclerAdapter<>(this);
    }

    /**
     * An overridable default
     */
    @Override
    public void createLayoutManager()
    {
        Recycler.DefaultImpls.createLayoutManager(this);
    }

    @Override
    public int getDefaultSpan()
    {
        return Recycler.DefaultImpls.getDefaultSpan(this);
    }

    /**
     * An overridable default
     */
    @Override
    public int getSpanCount(final int viewType)
    {
        return Recycler.DefaultImpls.getSpanCount(this);
    }

    @Override
    public int getFirstIndex()
    {
        return Recycler.DefaultImpls.getFirstIndex(this);
    }

    @Override
    public PagerPage<?> createPlaceholder()
    {
        return new PagerPage<>(this);
    }

    /** The empty row shows only while there is no item: {@link #toItemPosition} and toAdapterPosition count none */
    @Override
    public boolean getEmptyItemEnabled()
    {
        return getItems().isEmpty();
    }

    @Override
    public RecyclerViewHolder createViewHolder(final View view, final int viewType)
    {
        // Every view type gets an EmptyViewHolder by default; a subclass that shows real rows
        // overrides this to create holders for the view types it returns from getItemViewType.
        return new EmptyViewHolder(view);
    }

    @Override
    public int getGridSpacing(final int viewType)
    {
        return ResourcesKt.defaultSpacing(this);
    }

    @Override
    public int getExtraCount()
    {
        return Recycler.DefaultImpls.getExtraCount(this);
    }

    @Override
    public boolean isEmptyEnabled()
    {
        return true;
    }

    @Override
    public int getEmptyLayoutRes()
    {
        // Row layout for the empty view; EmptyViewHolder expects it to hold a TextView with id
        // tvEmpty.
        return R.layout.item_empty;
    }

    @Override
    @StringRes
    public int getEmptyTextRes() {
        return R.string.no_results;
    }

    @Override
    public boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public final ToolbarActivity getToolbarActivity()
    {
        return this;
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }
    @Override
    public boolean isSectionHeader(final int position) {
        return false;
    }
    @Override
    public String getDefaultTitle()
    {
        return "";
    }
    @Override
    public String getSectionTitle(final int position)
    {
        return null;
    }
    @Override
    public int getHeaderSpan()
    {
        return 1;
    }
    @Override
    public String getName()
    {
        // The runtime class's simple name, so each subclass reports its own name, not this base
        // class's.
        return getClass().getSimpleName();
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public final Fragment getFragment() {
        // An activity-hosted list has no fragment, and the method is final, so this is always null
        // and Recycler code reached from here must cope with that.
        return null;
    }

    @Override
    public void reloadData()
    {
        Recycler.DefaultImpls.reloadData(this);
    }

    @Override
    public final RecyclerView.SmoothScroller getSmoothScroller()
    {
        return smoothScroller;
    }
    @Override
    public final void setSmoothScroller(final RecyclerView.SmoothScroller smoothScroller)
    {
        this.smoothScroller = smoothScroller;
    }
    public RecyclerView.SmoothScroller smoothScroller;

    public RecyclerView.OnScrollListener scrollListener;
    @Override
    public final void setScrollListener(final RecyclerView.OnScrollListener onScrollListener)
    {
        scrollListener = onScrollListener;
    }
    @Override
    public final RecyclerView.OnScrollListener getScrollListener()
    {
        return scrollListener;
    }

    @Override
    public int getItemSpan(final int position)
    {
        return -2;
    }

    public GridLayoutManager.SpanSizeLookup spanSizeLookup;
    @Override
    public final GridLayoutManager.SpanSizeLookup getSpanSizeLookup()
    {
        return spanSizeLookup;
    }
    @Override
    public final void setSpanSizeLookup(final GridLayoutManager.SpanSizeLookup spanSizeLookup)
    {
        this.spanSizeLookup = spanSizeLookup;
    }

    @Override
    public int getItemIndex(final int position)
    {
        return -1;
    }
    @Override
    public boolean isItemSelectable()
    {
        return false;
    }
    /**
     * Final and empty, so selecting an item by id has no effect in any subclass.
     */
    @Override
    public final void onItemIdSelected(final long id) {
    }
    @Override
    public boolean isSelectable(final T item) {
        return false;
    }

    @Override
    public void setItemSelected(final View view, final boolean selected) {
        Recycler.DefaultImpls.setItemSelected(this, view, selected);
    }

    @Override
    public boolean isDividerEnabled()
    {
        return false;
    }
    @Override
    @Dimension
    public int getSpacing()
    {
        return 0;
    }

    /**
     * Marked CallSuper: overrides must call it, because this is the only place in the class that
     * calls initRecyclerView.
     */
    @CallSuper
    @Override
    public void onRestoreState(final Bundle savedInstanceState)
    {
        // An existing listener is kept, so createScrollListener runs only when none is set yet. It
        // runs before initRecyclerView, so the listener exists while the list is set up.
        if (scrollListener == null)
            scrollListener = createScrollListener();
        // A null bundle, as on a first start, leaves savedPosition at its current value, -1 unless
        // set. The key matches the one written in onSaveInstanceState.
        if (savedInstanceState != null)
            savedPosition = savedInstanceState.getInt("SAVED_POSITION", -1);
        // Recycler's saved state is restored before initRecyclerView runs.
        Recycler.DefaultImpls.onRestoreState(this, savedInstanceState);
        Recycler.DefaultImpls.initRecyclerView(this);
    }

    /**
     * An overridable default
     */
    @Override
    public boolean isSwipeEnabled()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return getItems().isEmpty();
    }

    /**
     * Like the image loaders below, it passes straight to Recycler's version. onModify receives
     * this Recycler and the Picasso RequestCreator for the request, and onDone receives the
     * caller's extra and a Boolean.
     */
    @Override
    public <C> void loadImageFile(final File file, final ImageView target, final View placeholder, final Object modifications,
                              final C extra, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> onModify, final Function2<? super C, ? super Boolean, Unit> onDone)
    {
        Recycler.DefaultImpls.loadImageFile(this, file, target, placeholder, modifications, extra, onModify, onDone);
    }
    @Override
    public <C> void loadImageUrl(final String url, final ImageView target, final View errorView,
                             final Object modifications, final C extra,
                             final Function2<? super Recycler<T>, ? super RequestCreator, Unit> onModify,
                             final Function2<? super C, ? super Boolean, Unit> onDone)
    {
        Recycler.DefaultImpls.loadImageUrl(this, url, target, errorView, modifications, extra, onModify, onDone);
    }
    @Override
    public <C> void loadImageModified(final String url,
                                  final ImageView target,
                                  final Object modifications,
                                  final C extra,
                                  final Function2<? super Recycler<T>, ? super RequestCreator, Unit> onModify,
                                  final Function2<? super C, ? super Boolean, Unit> onDone)
    {
        Recycler.DefaultImpls.loadImageModified(this, url, target, modifications, extra, onModify, onDone);
    }
    @Override
    public void loadImageOnly(final String url,
                              final ImageView target,
                              final Object modifications,
                              final Function2<? super Recycler<T>, ? super RequestCreator, Unit> onModify,
                              final Function2<? super Recycler<T>, ? super Boolean, Unit> onDone)
    {
        Recycler.DefaultImpls.loadImageOnly(this, url, target, modifications, onModify, onDone);
    }
    @Override
    public void loadImageAt(final int position,
                            final ImageView target,
                            final Object modifications,
                            final Function2<? super Recycler<T>, ? super RequestCreator, Unit> onModify,
                            final Function2<? super Recycler<T>, ? super Boolean, Unit> onDone)
    {
        Recycler.DefaultImpls.loadImageAt(this, position, target, modifications, onModify, onDone);
    }
    @Override
    public <C> void loadImageDelayed(final String url, final ImageView target, final View errorView,
                                 final long delay, final Object modifications, final C extra,
                                 final Function2<? super Recycler<T>, ? super RequestCreator, Unit> onModify,
                                 final Function2<? super C, ? super Boolean, Unit> onDone)
    {
        Recycler.DefaultImpls.loadImageDelayed(this, url, target, errorView, delay, modifications, extra, onModify, onDone);
    }
    @Override
    public <C> void loadImageResource(final int imageRes, final ImageView target, final View errorView,
                                  final Object modifications, final C extra,
                                  final Function2<? super Recycler<T>, ? super RequestCreator, Unit> onModify,
                                  final Function2<? super C, ? super Boolean, Unit> onDone)
    {
        Recycler.DefaultImpls.loadImageResource(this, imageRes, target, errorView, modifications, extra, onModify, onDone);
    }
    @Override
    public <C> void loadImageResId(final int id, final ImageView target, final Object modifications,
                               final C extra, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> onModify,
                               final Function2<? super C, ? super Boolean, Unit> onDone)
    {
        Recycler.DefaultImpls.loadImageResId(this, id, target, modifications, extra, onModify, onDone);
    }
    @Override
    public void cancelImage(final ImageView target) {
        Recycler.DefaultImpls.cancelImage(this, target);
    }

    @Override
    public void onItemLongClick(final View v, final int i) {
    }

    @Override
    public int getColumnCount()
    {
        return 0;
    }

    @Override
    public boolean isFocusable()
    {
        return false;
    }

    @Override
    public float getItemAlpha(final View item)
    {
        return 0.0F;
    }

    @Override
    public void onItemClick(final View v, final int i) {
    }

    @Override
    public RecyclerView.Adapter<?> getAdapter()
    {
        return Recycler.DefaultImpls.getAdapter(this);
    }

    @Override
    public void setAdapter(final RecyclerView.Adapter<?> adapter)
    {
        Recycler.DefaultImpls.setAdapter(this, adapter);
    }

    @Override
    public View getRefreshButton()
    {
        // Cast to the app's Button type. The result is null when the chosen layout has no bRefresh
        // view.
        return (Button) getCachedView(R.id.bRefresh);
    }

    @Override
    public boolean hasRefreshButton()
    {
        return false;
    }

    @Override
    public void setRefreshing(final boolean refreshing) {
        Recycler.DefaultImpls.setRefreshing(this, refreshing);
    }

    @Override
    public void setLoadingMore(final boolean loadingMore) {
        Recycler.DefaultImpls.setLoadingMore(this, loadingMore);
    }

    @Override
    public boolean isLoadingMore()
    {
        return Recycler.DefaultImpls.isLoadingMore(this);
    }

    @Override
    public SwipeRefreshLayout getSwipeRefresh()
    {
        // Cached lookup like getRecyclerView; the result is null if the layout has no srl view.
        return (SwipeRefreshLayout) getCachedView(R.id.srl);
    }

    /** Falls back to the list itself when there is no container view. */
    @Override
    public View getMainView()
    {
        ViewGroup container = this.mainContainer;
        return container == null ? getRecyclerView() : container;
    }

    @Override
    public void addAll(final Collection<? extends T> items)
    {
        Recycler.DefaultImpls.addAll(this, items);
    }

    /** The item position kept over a recreation (such as the row a picker was opened for); -1 for none. */
    public int savedPosition = -1;

    /**
     * Shows the loaded {@code items} in place of the current ones (see Recycler.setItems); null
     * shows none. Subclasses derive their own state from the items first.
     */
    @SuppressWarnings("unchecked")
    public void appendAll(final Collection<T> items)
    {
        // A null collection becomes Kotlin's empty list here, so Recycler.setItems never gets null
        // through this path; only setItems passes null on for its loading case.
        Recycler.DefaultImpls.setItems(this, items != null ? items : (List<T>) (List) EmptyList.INSTANCE);
    }

    /**
     * Every list set goes through {@link #appendAll}, so that subclasses see the items each time;
     * null still only marks the list as loading (see Recycler.setItems).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setItems(final Collection<? extends T> items)
    {
        if (items == null)
            Recycler.DefaultImpls.setItems(this, null);
        else
            appendAll((Collection<T>) items);
    }

    /** Fills the list again from {@link #getInitialItems()}, through {@link #appendAll}. */
    public void prepareItems()
    {
        appendAll(getInitialItems());
    }

    /**
     * A list screen loads its items at once: it shows {@link #getInitialItems()} again (a search
     * cleared, the data behind them changed) and gives them.
     */
    @Override
    public List<T> loadItems()
    {
        // The same list instance is shown and returned, so callers get exactly what appendAll
        // received; with the default getInitialItems that is the empty list.
        final List<T> items = getInitialItems();
        appendAll(items);
        return items;
    }

    /** Ends the loading state once the items are prepared (or could not be). */
    public void finishedPreparingItems()
    {
        // Loading is cleared before the refresh indicator, so any code that setRefreshing reaches
        // already sees isLoading false.
        setLoading(false);
        setRefreshing(false);
    }

    @Override
    public void addAllAt(final int index, final Collection<? extends T> items)
    {
        Recycler.DefaultImpls.addAllAt(this, index, items);
    }

    @Override
    public void refreshNavigation()
    {
        super.refreshNavigation();

        // A zero-distance onScrolled call runs the listener against the list's current position
        // without moving it. It is skipped until onRestoreState has created the listener.
        if (scrollListener != null)
            scrollListener.onScrolled(getRecyclerView(), 0, 0);
    }

    @Override
    public final void refresh()
    {
        Recycler.DefaultImpls.refresh(this);
    }

    @Override
    public final void loadFirstPage()
    {
        Recycler.DefaultImpls.loadFirstPage(this);
    }

    @Override
    public void notifyItemRangeChanged(final int positionStart, final int itemCount)
    {
        Recycler.DefaultImpls.notifyItemRangeChanged(this, positionStart, itemCount);
    }

    @Override
    public void scrollToItem(final int position)
    {
        Recycler.DefaultImpls.scrollToItem(this, position);
    }

    @Override
    public void smoothScrollToItem(final int position)
    {
        Recycler.DefaultImpls.smoothScrollToItem(this, position);
    }

    @Override
    public void add(final int index, final T item)
    {
        Recycler.DefaultImpls.add(this, index, item);
    }

    @Override
    public T set(final int index, final T item) {
        // index is an item index into items. List.set throws for an index outside 0..size-1,
        // before anything is notified or scrolled.
        final T previousItem = getItems().set(index, item);
        notifyItemRangeChanged(index, 1);

        // scrollToAdapterPosition adds the header offset, so with one header row and
        // getHeaderCount 0 the list scrolls to adapter position index + 1.
        scrollToAdapterPosition(index);

        return previousItem;
    }

    public void scrollToElement(final T item)
    {
        // An item that is not in the list gives indexOf -1, which toAdapterPosition turns into
        // getHeaderCount + (hasHeader ? 1 : 0) - 1. With no headers, -1 is passed on to scrollTo.
        scrollToAdapterPosition(items.indexOf(item));
    }

    @Override
    public void scrollToAdapterPosition(final int adapterPosition)
    {
        // Whatever the name says, the argument is an item position, converted here: item 3 with
        // hasHeader true and getHeaderCount 2 becomes adapter position 6.
        scrollTo(toAdapterPosition(adapterPosition));
    }

    @Override
    public void scrollTo(final int adapterPosition)
    {
        Recycler.DefaultImpls.scrollTo(this, adapterPosition);
    }

    public void notifyRange(final int startIndex, final int lastIndex)
    {
        Recycler.DefaultImpls.notifyRange(this, startIndex, lastIndex);
    }

    @Override
    public void notifyItemChanged(final int adapterPosition, final Integer partialChange) {
        Recycler.DefaultImpls.notifyItemChanged(this, adapterPosition, partialChange);
    }

    @Override
    public boolean isItemClickable(final int position)
    {
        // The get call makes an out-of-range position throw IndexOutOfBoundsException, while any
        // valid position is reported as not clickable.
        getItems().get(position);
        return false;
    }

    @Override
    public void notifyRangeChanged(final int firstIndex, final int lastIndex)
    {
        // Both ends are item indexes that become adapter positions before notifyRange: with one
        // header row, items 0..4 become 1..5.
        notifyRange(toAdapterPosition(firstIndex), toAdapterPosition(lastIndex));
    }

    @Override
    public final void reset()
    {
        Recycler.DefaultImpls.reset(this);
    }

    @Override
    public void onPause()
    {
        // Recycler's pause handling runs before the activity's own onPause.
        Recycler.DefaultImpls.onPause(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // super runs first, so the framework's entries are in the bundle before the list's own.
        // SAVED_POSITION is the key onRestoreState reads back, and it holds -1 when nothing was
        // saved.
        super.onSaveInstanceState(outState);

        Recycler.DefaultImpls.onSaveInstanceState(this, outState);
        outState.putInt("SAVED_POSITION", savedPosition);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Recycler resumes after super.onResume, the reverse of the order in onPause.
        Recycler.DefaultImpls.onResume(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Recycler.DefaultImpls.onConfigurationChanged(this, newConfig);
    }

    @Override
    public final int toAdapterPosition(int itemPosition)
    {
        // Adds the getHeaderCount rows, plus one more when hasHeader is true: with getHeaderCount
        // 2 and a header, item 0 is adapter position 3.
        return itemPosition + getHeaderCount() + (hasHeader() ? 1 : 0);
    }

    @Override
    public final int toItemPosition(int adapterPosition)
    {
        // Exact inverse of toAdapterPosition: adapter 3 gives item 0 in that case, and the header
        // rows' adapter positions give negative results that callers must skip.
        return adapterPosition - getHeaderCount() - (hasHeader() ? 1 : 0);
    }

    @Override
    public void showEmpty()
    {
        Recycler.DefaultImpls.showEmpty(this);
    }

    @Override
    public void onRefresh()
    {
        // The swipe-refresh callback goes to refresh, which is final, so a subclass changes what a
        // pull does by overriding onRefresh itself.
        refresh();
    }

    @Override
    public void onDestroy()
    {
        // List state is reset and Recycler's destroy handling runs while the activity is still
        // alive, before super.onDestroy.
        Recycler.DefaultImpls.resetState(this, true);
        Recycler.DefaultImpls.onDestroy(this);

        super.onDestroy();
    }

    @Override
    public boolean isItemAt(int position) {
        return false;
    }

    @Override
    public boolean isReverseLayout()
    {
        return false;
    }

    @Override
    public int getProgressViewType()
    {
        return -4;
    }

    @Override
    public void fixOutOfBoundsViewMargin(final View view)
    {
        Recycler.DefaultImpls.fixOutOfBoundsViewMargin(this, view);
    }

    public void fixOutOfBoundsViewMarginFor(final View v)
    {
        Recycler.DefaultImpls.fixOutOfBoundsViewMarginFor(this, v);
    }

    public boolean removeItemIf(final T element, final Function1<? super T, Boolean> predicate)
    {
        return Recycler.DefaultImpls.removeItemIf(this, element, predicate);
    }

    @Override
    public T remove(final int index)
    {
        return Recycler.DefaultImpls.remove(this, index);
    }

    @Override
    public void setMaxRecycledViews2(final int viewType, final int max)
    {
        // Talks to the RecyclerView's pool directly, so the layout must already hold the rv view;
        // before that getRecyclerView returns null.
        getRecyclerView().getRecycledViewPool().setMaxRecycledViews(viewType, max);
    }

    /**
     * The getter of the list's layout manager, declared beside {@link #setLayoutManager} so that
     * the two override the list's one {@code layoutManager} property together.
     */
    @Override
    public RecyclerView.LayoutManager getLayoutManager()
    {
        return Recycler.DefaultImpls.getLayoutManager(this);
    }

    @Override
    public void setLayoutManager(final RecyclerView.LayoutManager layoutManager)
    {
        Recycler.DefaultImpls.setLayoutManager(this, layoutManager);
    }

    @Override
    public List<T> removeAll(Function1<? super T, Boolean> predicate)
    {
        return Recycler.DefaultImpls.removeAll(this, predicate);
    }

    @Override
    public T remove(T item)
    {
        // An item that is not in the list passes -1 on to remove(int).
        return remove(getItems().indexOf(item));
    }

    @Override
    public void configure(final Function1<? super RecyclerView, Unit> cfg)
    {
        Recycler.DefaultImpls.configure(this, cfg);
    }

    @Override
    public void saveLong(final String key, final long value)
    {
        Recycler.DefaultImpls.saveLong(this, key, value);
    }

    @Override
    public long getLong(final String key)
    {
        return Recycler.DefaultImpls.getLong(this, key);
    }

    @Override
    public boolean hasSavedState(final String key)
    {
        return Recycler.DefaultImpls.hasSavedState(this, key);
    }

    /** Cache of the children views for a layout. */
    public HashMap<Integer, View> viewCache;

    /** Find the view within the layout. */
    public View getCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }

        View view = viewCache.get(id);

        // A null from the map means the view was either never looked up or not found; both cases
        // go to findViewById. A missing view is therefore searched for on every call, while found
        // views come from the cache. Nothing in this class clears the map.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }

    //region Recycler members this activity keeps

    private final Mutex itemsLock = MutexKt.Mutex(false);
    /**
     * Both locks start unlocked and are shared with Recycler's code through getItemsLock and
     * getLoadLock.
     */
    private final Mutex loadLock = MutexKt.Mutex(false);
    /**
     * Backing state for Recycler properties, which this class only stores and returns through the
     * accessors below; scrollPosition starts at -1.
     */
    private boolean scrolling;
    private boolean refreshPending;
    private int scrollPosition = -1;
    private RecyclerView.OnScrollListener liftOnScrollListener;
    private long refreshDataAge;

    /** The layout's empty view "tvEmpty", if it has one */
    @Override
    public View getEmptyView() {
        return getCachedView(R.id.tvEmpty);
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return getSwipeRefresh();
    }

    @Override
    public CoroutineScope getScope() {
        // The activity's lifecycleScope, so coroutines launched in it are cancelled when the
        // activity is destroyed.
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

    /**
     * Passed on as the toolbar activity does; declared here so that the subclasses may take the app
     * bar as nullable or not, as Java leaves it.
     */
    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
    }

    //endregion

    public abstract class BaseRecyclerViewHolder extends com.dorderio.core.base.recycler.ItemViewHolder<T> {
        /** A row whose taps reach the activity's onItemClick and onItemLongClick. */
        public BaseRecyclerViewHolder(final View itemView) {
            this(itemView, true);
        }

        public BaseRecyclerViewHolder(final View itemView, final boolean manuallyBound) {
            super(RecyclerActivity.this, itemView, manuallyBound);
        }

        public BaseRecyclerViewHolder(final View itemView, final boolean manuallyBound, int defaultsMask) {
            // A set bit of value 2 in defaultsMask forces manuallyBound to true; otherwise the
            // given flag stands. For example, mask 3 gives true, and mask 1 with false gives
            // false.
            super(RecyclerActivity.this, itemView, (defaultsMask & 2) != 0 ? true : manuallyBound);
        }
    }

    /**
     * Rows built on this class get manuallyBound false, and fixOutOfBoundsViewMargin is applied to
     * them once, when the holder is created, not on each bind.
     */
    public abstract class MarginAdjustedViewHolder extends BaseRecyclerViewHolder {
        public MarginAdjustedViewHolder(final View itemView) {
            super(itemView, false);
            RecyclerActivity.this.fixOutOfBoundsViewMargin(itemView);
        }

        @Override
        public void bind(final int i, final T item) {}
    }

    /**
     * Default row for every view type (see createViewHolder); it shows the empty text through
     * EmptyView's default handling.
     */
    public class EmptyViewHolder extends MarginAdjustedViewHolder implements EmptyView {
        public final TextView emptyText;

        public EmptyViewHolder(final View itemView) {
            super(itemView);
            // The row must hold a view with id tvEmpty that is a TextView. Another view type fails
            // the cast here, and a missing one leaves emptyText null for recycle and
            // getEmptyTextView.
            final View tvEmpty = itemView.findViewById(R.id.tvEmpty);
            emptyText = (TextView) tvEmpty;
        }

        @Override
        public void onBindEmpty(final int position) {
            // position is not used; EmptyView's default binding works from the holder alone.
            EmptyView.DefaultImpls.onBindEmpty(this);
        }

        @Override
        public void recycle() {
            // Clears the text, so a reused holder shows nothing old until it is bound again.
            getEmptyTextView().setText(null);
        }

        @Override
        public void onAttached() {
            EmptyView.DefaultImpls.onAttached(this);
        }

        @Override
        public TextView getEmptyTextView() {
            return emptyText;
        }

        @Override
        public void bind(final int i, final T item) {}
    }
}
