/*
 * Builds a single-line EditText inside a LinearLayout and forwards two events to one optional
 * listener: each text change through afterTextChanged, and the keyboard's search key through the
 * editor action. A programmatic setText also goes through the text watcher, so calling setText
 * produces an onTextChanged as well.
 */
package com.calrozo.cureit.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text field that reports every change of its text, and the keyboard's search action.
 */
public class SearchBar extends LinearLayout {

	/**
	 * onTextChanged fires for typed and programmatic edits alike. onSearch fires only for
	 * IME_ACTION_SEARCH, after the keyboard has been hidden.
	 */
	public interface SearchBarListener {
		void onTextChanged(String newText);
		void onSearch(String newText);
	}

	private EditText editText;
	private SearchBarListener listener;

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Changes made while no listener is set are dropped, so text entered before
				// setListener is not reported later.
				if (listener != null)
					listener.onTextChanged(s.toString());
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Without a listener the action is not consumed. Returning false lets the EditText
				// apply its default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH && listener != null) {
					hideKeyboard();
					listener.onSearch(v.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	public void setListener(SearchBarListener listener) {
		this.listener = listener;
	}

	public void setHint(String hint) {
		editText.setHint(hint);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	public EditText getEditText() {
		return editText;
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// This uses the field's window token, so it has an effect only once the view is attached
		// to a window.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
