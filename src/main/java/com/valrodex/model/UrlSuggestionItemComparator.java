package com.valrodex.model;

import com.valrodex.model.item.UrlSuggestionItem;

import java.util.Comparator;

/**
 * Orders suggestions by how well they match the key (title match first, then url).
 */
public class UrlSuggestionItemComparator implements Comparator<UrlSuggestionItem> {
	@Override
	public int compare(UrlSuggestionItem a, UrlSuggestionItem b) {
		return a.getRank() - b.getRank();
	}
}
