/*
 * A search view whose autocomplete text field takes its suggestions from an ArrayAdapter.
 * Cursor-based suggestions adapters are dropped without effect. setAdapter stores the adapter and
 * hands it to the inner field that getAutoComplete returns, when there is one.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class ArrayAdapterSearchView extends SearchView {
  /**
   * Assigning this field directly only stores the adapter. Only setAdapter passes it on to the
   * text field.
   */
  public ArrayAdapter<Object> adapter;

  public final ArrayAdapter<Object> getAdapter() {
    return adapter;
  }

  public final void setAdapter(ArrayAdapter<Object> adapter) {
    this.adapter = adapter;
    
    // When no field is found, the adapter is only stored and shows nothing until it is set again.
    AutoCompleteTextView autoCompleteTextView = getAutoComplete();

    if (autoCompleteTextView != null)
      autoCompleteTextView.setAdapter(adapter);

    // A null adapter is still passed to the field, which clears its suggestions, but no notify is
    // attempted.
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }

  @Override
  public void setSuggestionsAdapter(CursorAdapter adapter) {
    // Suggestions adapters are ignored, the array adapter above is used instead
  }
  
  // Boilerplate ===================================================================================

  public ArrayAdapterSearchView(Context context) {
    super(context);
  }

  public ArrayAdapterSearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ArrayAdapterSearchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
