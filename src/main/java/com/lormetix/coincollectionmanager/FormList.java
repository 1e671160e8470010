/*
 * Holds the coin form choices read from a string array resource, numbering each form by its
 * position in that array. findById never returns null and substitutes an empty FormItem instead,
 * and filterByIds trims the list returned by getItems down to the given ids.
 */
package com.lormetix.coincollectionmanager;

import android.content.Context;

import com.lormetix.common.BaseListRepository;

import java.util.List;

public class FormList extends BaseListRepository<FormItem>
{
    public FormList(Context context)
    {
        super(context);
        loadFormsFromArray( R.array.coin_forms );
    }

    public void loadFormsFromArray(int rsc_id)
    {
        clear();
        String[] formEnumeration = context.getResources().getStringArray(rsc_id);
        // Ids start at 0 and follow resource order, so reordering the array changes which form a
        // stored id refers to.
        int id = 0;
        for (String type : formEnumeration) {
            final FormItem formItem = new FormItem(id, type, false);
            add(formItem);
            id += 1;
        }
    }

    public FormItem findById(long id)
    {
        FormItem result = super.findById(id);
        if( result != null ) {
            return result;
        }
        return new FormItem();
    }

    public List<FormItem> filterByIds(List<Long> ids)
    {
        List<FormItem> list = getItems();

        // Walks backward so that removing an entry does not shift the indexes still to be visited.
        for( int j = list.size() -1; j >= 0; j-- ) {
            if( !ids.contains( list.get(j).id) ) {
                list.remove(j);
            }
        }
        return list;
    }
}
