/*
 * Comparators for sorting File lists by name, extension, modification time or size; each casts its
 * Object arguments to File. Name ordering, also used for pairs of directories in size ordering,
 * rests on getNameDiff, which compares lowercase names character by character and places a name
 * after any shorter name it starts with.
 */
package com.zalvitor.fileloker;

import java.io.File;
import java.util.Comparator;

public class SortUtils {

	// Difference of the first differing character within the shorter length, 0 if that prefix matches
	 static long getNameDiff(String strSrc, String strDes) {
		// Both names must be non-empty, since the first characters are read unchecked; "apple" vs
		// "apply" stops at index 4 with 'e' - 'y' = -20.
		long diff = strSrc.charAt(0) - strDes.charAt(0);
		int i = 1;
		int len = strSrc.length() > strDes.length() ? strDes.length()
				: strSrc.length();
		while (diff == 0 && i <= len - 1) {
			diff = strSrc.charAt(i) - strDes.charAt(i);
			++i;
		}
		return diff;
	}

	static class CompratorByName implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			File file1 = (File) obj1;
			File file2 = (File) obj2;
			String strSrc, strDes;
			strSrc = file1.getName().toLowerCase();
			strDes = file2.getName().toLowerCase();

			// "abc" vs "abcd" gives diff 0 and a shorter first name, so the code falls to -1 and
			// "abc" sorts first; a negative diff also ends at -1.
			long diff = getNameDiff(strSrc, strDes);
			if (diff > 0) {
				return 1;
			} else if (diff == 0) {
				if (strSrc.length() > strDes.length()) {
					return 1;
				} else if (strSrc.length() == strDes.length()) {
					return 0;
				}
			}
			return -1;
		}
	}

	static class CompratorByType implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			File file1 = (File) obj1;
			File file2 = (File) obj2;

			// The flag holds isFile(), which getExtenName takes as bIsfile.
			boolean bIsDir = file1.isFile();
			String strExtenName = getExtenName(file1.getName(), bIsDir);
			bIsDir = file2.isFile();
			String strExtenName2 = getExtenName(file2.getName(), bIsDir);

			// Unlike name ordering, a matching prefix returns 0 whatever the lengths, so "mp" and
			// "mp3" compare equal.
			long diff = strExtenName.charAt(0) - strExtenName2.charAt(0);
			int i = 1;
			int len = strExtenName.length() > strExtenName2.length() ? strExtenName2
					.length() : strExtenName.length();
			while (diff == 0 && i <= len - 1) {
				diff = strExtenName.charAt(i) - strExtenName2.charAt(i);
				++i;
			}

			if (diff > 0) {
				return 1;
			} else if (diff == 0) {
				return 0;
			} else {
				return -1;
			}
		}

		public String getExtenName(String fileName, boolean bIsfile) {
			if (fileName == null) {
				return null;
			}

			int pos = fileName.lastIndexOf(".");
			// A name ending in a dot has no extension.
			if (pos > 0 && pos < fileName.length() - 1) {
				if (bIsfile) {
					return fileName.substring(pos + 1).toLowerCase();
				} else {
					// Directories map to a space, which sorts before "!" and letters, so folders
					// come first, then files without an extension, then files by extension.
					return " ";
				}
			} else {
				if (bIsfile) {
					return "!";
				} else {
					return " ";
				}
			}
		}
	}

	static class CompratorByLastModified implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {
			File file1 = (File) obj1;
			File file2 = (File) obj2;

			long diff = file1.lastModified() - file2.lastModified();
			// Sign is reversed, so files with a larger lastModified, the newer ones, sort first.
			if (diff < 0) {
				return 1;
			} else if (diff == 0) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	static class CompratorBySize implements Comparator<Object> {
		@Override
		public int compare(Object obj1, Object obj2) {

			File file1 = (File) obj1;
			File file2 = (File) obj2;

			// Any directory sorts before any file.
			if ((file1.isDirectory()) && (file2.isFile())) {
				return -1;
			}
			if ((file2.isDirectory()) && (file1.isFile())) {
				return 1;
			}

			long diff;
			if (file1.isDirectory() && file2.isDirectory()) {
				String strSrc = file1.getName().toLowerCase();
				String strDes = file2.getName().toLowerCase();
				// Two directories are ordered by name exactly as CompratorByName does.
				diff = getNameDiff(strSrc, strDes);
				if (diff == 0) {
					if (strSrc.length() > strDes.length()) {
						return 1;
					} else if (strSrc.length() == strDes.length()) {
						return 0;
					}
					return -1;
				}
			} else {
				// Two files are ordered by byte length, smallest first.
				diff = file1.length() - file2.length();
			}
			if (diff > 0) {
				return 1;
			} else if (diff == 0) {
				return 0;
			} else {
				return -1;
			}
		}
	}

}
