/*
 * Unit checks of the size text, the two file comparators and the MIME lookup, run under
 * Robolectric for app resources and the files directory.
 */
package com.zalvitor.fileloker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    @Test
    public void formatSizeGivesBytesKilobytesAndMegabytes() {
        // Zero prints as a bare "0"; 2047 bytes print as "1 KB", so kilobytes are cut down, not
        // rounded; kilobytes are kept up to at least 1,000 KB, with grouping commas, and megabytes
        // show one decimal.
        assertEquals("0", Util.formatSize(0));
        assertEquals("512 B", Util.formatSize(512));
        assertEquals("1 KB", Util.formatSize(2047));
        assertEquals("1,000 KB", Util.formatSize(1000 * 1024));
        assertEquals("1.5 MB", Util.formatSize(1536 * 1024));
        assertEquals("1,500.0 MB", Util.formatSize(1500L * 1024 * 1024));
    }

    @Test
    public void namesSortCaseBlindWithPrefixesFirst() {
        // Case is ignored, and a name sorts before any longer name it begins with: "a" before
        // "Ab", "b" before "B1".
        File[] files = {new File("b"), new File("Ab"), new File("a"), new File("B1"), new File("c")};
        Arrays.sort(files, new SortUtils.CompratorByName());
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        assertEquals(Arrays.asList("a", "Ab", "b", "B1", "c"), Arrays.asList(names));
    }

    @Test
    public void typeSortPutsFilesWithoutAnExtensionFirst() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // A name ending in a dot has an empty extension, which sorts ahead of "pdf" and "txt".
        File[] files = {new File(dir, "b.txt"), new File(dir, "draft."), new File(dir, "a.pdf")};
        for (File file : files) {
            file.createNewFile();
        }
        Arrays.sort(files, new SortUtils.CompratorByType());
        assertEquals(Arrays.asList(new File(dir, "draft."), new File(dir, "a.pdf"), new File(dir, "b.txt")), Arrays.asList(files));
    }

    @Test
    public void mimeTypeComesFromMediaFileThenFromTheXmlMap() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        TypeParser types = new XMLParser().fromXmlResource(resources.getXml(R.xml.mimetype));

        assertEquals("audio/mpeg", types.getMimeType("/sd/Song.MP3"));
        assertEquals("image/jpeg", types.getMimeType("photo.jpeg"));
        assertEquals("application/pdf", types.getMimeType("/sd/Report.PDF"));
        assertEquals("application/vnd.android.package-archive", types.getMimeType("app.apk"));
        // The locked suffix has a type code but no MIME type, and the XML map gives none either,
        // so the lookup returns null.
        assertNull(types.getMimeType("notes.txt.dflock"));
        assertNull(types.getMimeType("README"));
        assertEquals(47, MediaFile.getFileType("/sd/notes.txt.dflock").fileType);
        // A dot inside a folder name is not taken as an extension.
        assertEquals(0, MediaFile.getFileType("/sd/v1.2/folder").fileType);
    }
}
