/*
 * Resolves a MIME type for a file name, first from MediaFile's table and, when that yields
 * nothing, from a suffix map filled through putMimeType.
 */
package com.zalvitor.fileloker;

import java.util.HashMap;
import java.util.Map;

public class TypeParser {
	 Map<String,String> mMimeType = new HashMap<String, String>();
	 
	 public Object putMimeType(String suffix,String type){
		 mMimeType.put(suffix, type);
		return null;
	 }
	 
	 protected String getMimeType(String name){
		 String type =null;
		 MediaFile.MediaFileType mediaType = MediaFile.getFileType(name);
		 if (mediaType!=null) {
			type = mediaType.mimeType;
		}
		if (type ==null) {
			 type = getExtensionName(name);
			 type = mMimeType.get(type);
		}
		return type;
		 
	 }
	
	protected String getExtensionName(String name){
		if (name == null) {
			return null;
		}

		int pos = name.lastIndexOf(".");
		if (pos >= 0) {
			// The suffix keeps its dot and is lowercased, so keys passed to putMimeType match only
			// in that form, such as ".apk"; a name without a dot looks up "".
			return name.substring(pos).toLowerCase();
		} else {
			return "";
		}
	}
}
