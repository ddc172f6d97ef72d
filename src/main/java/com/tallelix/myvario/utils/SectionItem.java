package com.tallelix.myvario.utils;

/**
 * A list row that is always a section header; the counterpart of EntryItem.
 */
public class SectionItem implements Item{

	private final String title;

	public SectionItem(final String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Every instance reports itself as a header row; this is what tells it apart from an EntryItem
	 * in a list.
	 */
	@Override
	public boolean isSection() {
		return true;
	}

}
