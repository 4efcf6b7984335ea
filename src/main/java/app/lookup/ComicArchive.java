/*
 * Opens a zip file once and keeps the entries whose lower-cased name ends in an image extension,
 * sorted by String.compareTo on the full name. Callers then address pages by index, and must call
 * close to release the open ZipFile.
 */
package app.lookup;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A comic archive (zip or CBZ). Its pages are its image entries in name order.
 */
public class ComicArchive {
    public final String path;
    private final ZipFile zipFile;
    private final List<ZipEntry> pages = new ArrayList<>();

    public ComicArchive(String path) throws IOException {
        this.path = path;
        zipFile = new ZipFile(path);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT)
                    .matches(".*\\.(jpe?g|png|gif|webp|bmp)")) {
                pages.add(entry);
            }
        }
        // Ordering is plain character order, so 10.jpg sorts before 2.jpg, while 002.jpg sorts
        // before 010.jpg.
        Collections.sort(pages, (a, b) -> a.getName().compareTo(b.getName()));
    }

    public int getPageCount() {
        return pages.size();
    }

    public String getEntryName(int index) {
        return pages.get(index).getName();
    }

    /**
     * The stream reads from the shared ZipFile, so it is unusable after close; an index outside 0
     * to getPageCount()-1 throws from List.get.
     */
    public InputStream getEntryStream(int index) throws IOException {
        return zipFile.getInputStream(pages.get(index));
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
