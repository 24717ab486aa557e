/*
 * Walks an XML resource once, turning every item start tag into a TOCItem from its title and
 * anchor attributes, kept in document order.
 */
package com.veltedex.model;

import android.content.res.XmlResourceParser;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class TOCParser {
	
	public static final String ELEMENT_ITEM = "item";
	public static final String ATTRIBUTE_TITLE = "title";
	public static final String ATTRIBUTE_ANCHOR = "anchor";
	
	public static ArrayList<TOCItem> getTOCItems(XmlResourceParser xml){
		ArrayList<TOCItem> tocItems = new ArrayList<TOCItem>();
		try{
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { 
			     if(eventType == XmlPullParser.START_TAG) { 
		         	String elementName = xml.getName();
		            if(ELEMENT_ITEM.equals(elementName)) { 
		            	tocItems.add(parseTocItem(xml));
		            } 
			     } 
		         eventType = xml.next();
			} 
		} catch(Exception e) { 
			e.printStackTrace();
		} 
		
		return tocItems;
	}
	
	private static TOCItem parseTocItem(XmlPullParser xml){
		TOCItem tocItem = new TOCItem();
		// A missing attribute leaves the field null.
		tocItem.title = xml.getAttributeValue(null, ATTRIBUTE_TITLE);
		tocItem.anchor = xml.getAttributeValue(null, ATTRIBUTE_ANCHOR);
		return tocItem;
	}

}
