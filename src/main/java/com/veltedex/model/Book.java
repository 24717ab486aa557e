/*
 * Builds File objects for book pages in the app's private files directory, either returning the
 * File or reporting whether it exists; size is a plain holder.
 */
package com.veltedex.model;

import android.content.Context;

import java.io.File;

public class Book {
	
	public int size;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	
	public static File getHtmlFile(String name, Context context){
		File path = context.getFilesDir();
		return new File(path, name);
	}
	
	public static boolean existFile(String fileName, Context context){
		File path = context.getFilesDir();
		File file = new File (path, fileName);
		return file.exists();
	}

}
