/*
 * Holds the coin edge choices, built from two parallel string-array resources of names and
 * drawable names, and offers lookup by id and filtering by a set of ids.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import com.lormetix.common.BaseListRepository;

import java.util.List;

public class CoinEdgeList extends BaseListRepository<EdgeItem> {
	public CoinEdgeList(Context context) {
		super(context);
		loadEdges(R.array.coin_edge);
	}

	public void loadEdges(int edgesResId) {
		clear();
		String[] edgeNames = context.getResources().getStringArray(edgesResId);
		String[] edgeImages = context.getResources().getStringArray(R.array.coin_edge_images);
		// Only indexes present in both arrays become items, so an extra entry in the longer array
		// is dropped.
		int count = Math.min(edgeNames.length, edgeImages.length);
		for (int i = 0; i < count; ++i) {
			// getIdentifier returns 0 when no drawable has that name.
			int imageResId = context.getResources().getIdentifier(edgeImages[i], "drawable", context.getPackageName());
			// The array index is the first constructor argument, so the items are numbered 0, 1, 2
			// in resource order.
			EdgeItem item = new EdgeItem(i, edgeNames[i], imageResId, false);
			add(item);
		}
	}

	public EdgeItem findEdgeOrNew(long rowId) {
		EdgeItem e = super.findById(rowId);
		// Callers never get null here: an unknown id yields a default EdgeItem.
		if (e == null) {
			e = new EdgeItem();
		}
		return e;
	}

	public List<EdgeItem> filterEdges(List<Long> edgeIds) {
		List<EdgeItem> items = getItems();
		// Walking backwards keeps each removal from shifting entries that have not been visited
		// yet.
		for (int i = items.size() - 1; i >= 0; --i) {
			EdgeItem e = items.get(i);
			if (!edgeIds.contains(e.id)) {
				items.remove(i);
			}
		}
		return items;
	}
}
