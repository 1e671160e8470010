/*
 * Keeps an ordered list of GroupItem entries keyed by a code, and turns it into a comma-separated
 * string or rebuilds it from one.
 */
package com.lormetix.coincollectionmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//contains a list of groups
public class GroupList {
	private List<GroupItem> groupItems = new ArrayList<GroupItem>();

	public void clearGroups() {
		groupItems.clear();
	}

	/**
	 * Keys are joined with commas and no spaces; an empty list gives an empty string.
	 */
	public String joinCodes() {
		StringBuilder str = new StringBuilder();
		if (groupItems.size() > 0) {
			str.append(getGroup(0).key);
		}
		for (int i = 1; i < groupItems.size(); ++i) {
			str.append(",");
			str.append(getGroup(i).key);
		}
		return str.toString();
	}

	public List<GroupItem> getGroups() {
		return groupItems;
	}

	/**
	 * Returns the positions of the rarity, form, obv_to_rev and edge keys, in that order, with -1
	 * for any that is absent; if a key repeats, its last position wins.
	 */
	public int[] getSpecialIndexes() {
		int[] pos = new int[] {-1, -1, -1, -1};
		for (int i = 0; i < groupItems.size(); ++i) {
			if (getGroup(i).key.equals("rarity")) {
				pos[0] = i;
			} else if (getGroup(i).key.equals("form")) {
				pos[1] = i;
			} else if (getGroup(i).key.equals("obv_to_rev")) {
				pos[2] = i;
			} else if (getGroup(i).key.equals("edge")) {
				pos[3] = i;
			}
		}
		return pos;
	}
	
	public int getSize() {
		return groupItems.size();
	}
	
	public void sortGroups() {
		Collections.sort(groupItems);
	}
	
	public void addGroup(GroupItem item) {
		groupItems.add(item);
	}

	public GroupItem getGroup(int i) {
		return groupItems.get(i);
	}
	
	/**
	 * Each piece before a comma is trimmed and stored with itself as both arguments, and the final
	 * piece gets an empty first argument, so " a, b,c " yields a, b and then c. The loop needs a
	 * comma past position 0: a remainder that starts with a comma, as in "a,,b", leaves ",b" as
	 * the last item.
	 */
	public void parseGroups(String shortList) {
		String str = shortList.trim();
		groupItems.clear();

		if (str.isEmpty()) {
			return;
		}

		int i = str.indexOf(",");
		while (i > 0) {
			String part = str.substring(0, i).trim();
			str = str.substring(i + 1).trim();
			groupItems.add(new GroupItem(part, part));
			i = str.indexOf(",");
		}
		
		groupItems.add(new GroupItem("", str));
	}

	/**
	 * Returns the first match, or -1.
	 */
	public int indexOfCode(String code) {
		for (int i = 0; i < groupItems.size(); ++i) {
			if (getGroup(i).key.equals(code)) {
				return i;
			}
		}
		return -1;
	}
}
