// Stand-in for the host platform's temp-file cache that reads its files back (kd.bos).
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {
    /** A kept file: its name and content. */
    interface Content {
        InputStream getInputStream();
    }

    Content get(String configKey, String id);
}
