/*
 * Container activity with a search action in its options menu. It holds the query text, the
 * SearchView and two menu items, and hands the search behaviour to Search.DefaultImpls with itself
 * as the receiver. onCreate restores the search state before the base class's onCreate runs, and
 * onCreateOptionsMenu builds the base menu before the search menu. onSaveInstanceState writes the
 * current query under "search_text", after the base class's state. The query text lives only in
 * searchText: setQueryText stores it and getQueryText reads it back.
 */
package com.dorderio.core.activity;

import com.dorderio.flyers.R;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import com.dorderio.core.util.Search;

import common.FolderRecycler;

public class SearchContainerActivity extends ContainerActivity
        implements Search
{
    /**
     * Starts as an empty string, not null, so getQueryText never returns null before a query is
     * set.
     */
    public String searchText = "";
    public SearchView searchView;
    public MenuItem searchItem;
    public MenuItem placeholderItem;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        Search.DefaultImpls.restoreSearchState(this, savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    @Override
    public MenuItem getSearchMenuItem()
    {
        return searchItem;
    }
    @Override
    public MenuItem getSearchAction()
    {
        return searchItem;
    }
    @Override
    public MenuItem getPlaceholder()
    {
        return placeholderItem;
    }
    @Override
    public void setSearchView(final SearchView searchView)
    {
        this.searchView = searchView;
    }
    @Override
    public void setSearchAction(MenuItem item)
    {
        this.searchItem = item;
    }
    @Override
    public void setPlaceholder(MenuItem item)
    {
        this.placeholderItem = item;
    }

    /**
     * Returns the placeholder item, while getSearchMenuItem and getSearchAction both return
     * searchItem.
     */
    @Override
    public MenuItem getSearchActionItem() {
        return placeholderItem;
    }

    @Override
    public int getMenuResId()
    {
        return R.menu.search;
    }

    @Override
    public SearchView getSearchView()
    {
        return searchView;
    }

    @Override
    public void setQueryText(final String query)
    {
        // Only stores the text; the SearchView itself is not updated here.
        searchText = query;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The base menu's result goes in as fragmentSearchExists and comes back unchanged from
        // setupSearchMenu.
        return setupSearchMenu(super.onCreateOptionsMenu(menu), menu, android.R.string.search_go, null, null);
    }

    @Override
    public boolean canShowSearchAction()
    {
        return Search.DefaultImpls.canShowSearchAction(this);
    }

    @Override
    public boolean onMenuItemActionCollapse(final MenuItem item)
    {
        return Search.DefaultImpls.onMenuItemActionCollapse(this, item);
    }

    @Override
    public boolean onMenuItemActionExpand(final MenuItem item)
    {
        return Search.DefaultImpls.onMenuItemActionExpand(this, item);
    }

    @Override
    public boolean onQueryTextChange(final String newText)
    {
        return Search.DefaultImpls.onQueryTextChange(this, newText);
    }

    @Override
    public boolean onQueryTextSubmit(final String query)
    {
        return Search.DefaultImpls.submitQuery(this, query, true);
    }

    @Override
    public String getQueryText()
    {
        return searchText;
    }

    @Override
    public FolderRecycler getSearchable()
    {
        return Search.DefaultImpls.getSearchable(this);
    }

    @Override
    public boolean onSuggestionSelect(final int position)
    {
        // Returning true marks the suggestion selection as handled, with no further action.
        return true;
    }

    @Override
    public boolean onSuggestionClick(final int position)
    {
        Search.DefaultImpls.onSuggestionClick(this, position);
        return true;
    }

    @Override
    public void bindSearchView(final SearchView searchView) {
        this.searchView = searchView;
    }

    @Override
    public boolean setupSearchMenu(
            final boolean fragmentSearchExists,
            final Menu menu,
            final int menuResId,
            final String optionsMenuIds,
            final String queryCandidates
    ) {
        Search.DefaultImpls.setupSearchMenu(this, fragmentSearchExists, menu, menuResId, optionsMenuIds, queryCandidates);
        // Returns the incoming flag, whatever Search's setup did with the menu.
        return fragmentSearchExists;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("search_text", getQueryText());
    }
}
