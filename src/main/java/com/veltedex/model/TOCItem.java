/*
 * Holds one chapter's title and anchor; the tests read each chapter file as the anchor plus .htm.
 */
package com.veltedex.model;

/**
 * One chapter of the table of contents, as TOCParser reads it from an item element.
 */
public class TOCItem {

	public String title;

	public String anchor;

	public String getTitle() {
		return title;
	}

	public String getAnchor() {
		return anchor;
	}
}
