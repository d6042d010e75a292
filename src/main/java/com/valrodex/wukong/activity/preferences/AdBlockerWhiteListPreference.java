/*
 * Activity that edits a list of ad-blocker whitelist sites held in mSites, which backs the list
 * adapter directly. onCreate loads the saved string into mSites. The add button and a long press
 * on a row then change mSites and call save, which writes the whole list back and refreshes the
 * list view.
 */
package com.valrodex.wukong.activity.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrodex.wukong.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ad-blocker whitelist: sites typed in are added, a long press removes one. Kept in the
 * default preferences under AdBlockerWhiteList, one site a line.
 */
public class AdBlockerWhiteListPreference extends Activity {
	private static final String KEY = "AdBlockerWhiteList";
	private List<String> mSites = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_adblock_whitelist);
		((TextView) findViewById(R.id.setting_title)).setText(R.string.Setting_Item_AdWhiteList);
		findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// An empty saved value means no sites, since splitting "" would yield one empty entry; the
		// length check keeps the list empty. A saved "a.com\nb.org" gives two rows.
		String saved = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY, "");
		if (saved.length() > 0) {
			mSites.addAll(Arrays.asList(saved.split("\n")));
		}
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mSites);
		ListView list = (ListView) findViewById(R.id.adwhitelist_list);
		list.setAdapter(mAdapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the adapter index, which matches mSites because the adapter wraps
				// that same list. Returning true stops the long press from also counting as a
				// click.
				mSites.remove(position);
				save();
				return true;
			}
		});
		final EditText input = (EditText) findViewById(R.id.adwhitelist_input);
		findViewById(R.id.adwhitelist_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String site = input.getText().toString().trim();
				// Blank input and exact duplicates are dropped. Matching is case-sensitive, so
				// "A.com" and "a.com" can both be kept. The field is cleared either way.
				if (site.length() > 0 && !mSites.contains(site)) {
					mSites.add(site);
					save();
				}
				input.setText("");
			}
		});
	}

	private void save() {
		StringBuilder sb = new StringBuilder();
		for (String site : mSites) {
			// Joins with newlines and no trailing separator, so ["a.com", "b.org"] becomes
			// "a.com\nb.org" and an empty list saves "". commit writes synchronously before the
			// adapter redraws.
			sb.append(sb.length() > 0 ? "\n" : "").append(site);
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY, sb.toString()).commit();
		mAdapter.notifyDataSetChanged();
	}
}
