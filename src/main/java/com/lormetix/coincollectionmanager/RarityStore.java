/*
 * Keeps a list of rarity items loaded from a string array resource, with ids equal to each entry's
 * position in the array. Lookups by id return a blank item rather than null, and filterByIds drops
 * every item whose id is not in a given list.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import com.lormetix.common.BaseListRepository;

import java.util.List;

public class RarityStore extends BaseListRepository<RarityItem> {
    public RarityStore(Context context) {
        super(context);

        loadRarities(R.array.coin_rarity);
    }

    public void loadRarities(int stringArrayId) {
        // Clearing first makes a second load replace the list rather than add to it.
        clear();

        int index = 0;

        // Load the array of rarities into the list
        String[] rarities = context.getResources().getStringArray(stringArrayId);

        for (String rarity : rarities) {
            // Ids follow array order: the first string gets id 0, the second id 1, and so on.
            add(new RarityItem(index++, rarity));
        }
    }

    public RarityItem findById(long id) {
        RarityItem item = super.findById(id);

        // A missing id yields a fresh RarityItem, so callers never receive null from this method.
        return item == null ? new RarityItem() : item;
    }

    public List<RarityItem> filterByIds(List<Long> ids) {
        List<RarityItem> items = getItems();

        // Walks backwards so that removing an item does not shift the indices still to be visited.
        for (int index=items.size()-1; index >= 0; index--) {
            if (!ids.contains(items.get(index).id)) {
                items.remove(index);
            }
        }

        return items;
    }
}
