package com.talrilio.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talrilio.Language;
import com.talrilio.modes.TfdMode;
import com.talrilio.page.PageInfo;
import com.talrilio.page.Suggestion;

import java.util.ArrayList;

/**
 * The list under the search field (display mode 1): the recent pages while the field is empty,
 * otherwise the current mode's suggestions for the text, fetched off the UI thread. Tapping an
 * item searches it.
 */
class SearchList {
	private final MainActivityBase activity;
	private final ArrayAdapter<String> adapter;
	/** PageInfo (recent) or Suggestion items, in the adapter's order. */
	private final ArrayList<Object> items = new ArrayList<>();
	/** The text of the latest refresh; answers for older texts are dropped. */
	private String currentText = "";

	SearchList(MainActivityBase activity, ListView listView) {
		this.activity = activity;
		adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(position);
			}
		});
	}

	void refresh(String text) {
		final String searchText = text == null ? "" : text.trim();
		currentText = searchText;
		final TfdMode mode = activity.getMode();
		if (searchText.length() == 0) {
			show(new ArrayList<Object>(mode.recentManager.pages));
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<Suggestion> suggestions = mode.getSuggestions(searchText);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!searchText.equals(currentText))
							return;
						show(suggestions == null ? new ArrayList<Object>() : new ArrayList<Object>(suggestions));
					}
				});
			}
		}).start();
	}

	private void show(ArrayList<Object> newItems) {
		items.clear();
		items.addAll(newItems);
		ArrayList<String> texts = new ArrayList<>();
		String currentLang = Language.getCurrentLanguage(activity);
		for (Object item : items) {
			if (item instanceof Suggestion) {
				Suggestion s = (Suggestion) item;
				// words of other languages say which
				texts.add(s.lang.isEmpty() || s.lang.contains(currentLang) ? s.word : s.word + " (" + TextUtils.join(", ", s.lang) + ")");
			} else {
				texts.add(((PageInfo) item).word);
			}
		}
		adapter.clear();
		adapter.addAll(texts);
		adapter.notifyDataSetChanged();
	}

	private void onItemClicked(int position) {
		Object item = items.get(position);
		if (item instanceof PageInfo) {
			activity.doSearch((PageInfo) item);
			return;
		}
		Suggestion s = (Suggestion) item;
		String currentLang = Language.getCurrentLanguage(activity);
		String lang = s.lang.isEmpty() || s.lang.contains(currentLang) ? currentLang : s.lang.get(0);
		activity.doSearch(new PageInfo(s.word, 0, lang, 0, true));
	}
}
