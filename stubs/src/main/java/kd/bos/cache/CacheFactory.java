// Stand-in for the host platform's cache factory (kd.bos): a process-wide map and a temp-file folder.
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {
    private static final CacheFactory INSTANCE = new CacheFactory();
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_FILE = new AtomicLong();
    /** Where this process's temp files go: kd-host-files/PID under the system temp folder, file n in n/NAME. */
    public static final File TEMP_DIR = new File(new File(System.getProperty("java.io.tmpdir"), "kd-host-files"),
            String.valueOf(ProcessHandle.current().pid()));
    private static final String URL_PREFIX = "http://localhost/tempfile/download.do?configKey=tempfile&id=";

    private final DistributeSessionlessCache cache = new DistributeSessionlessCache() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> T get(String key) {
            return (T) VALUES.get(key);
        }

        @Override
        public void put(String key, Object value) {
            VALUES.put(key, value);
        }

        // Timeout and unit are ignored in this stub, so the entry stays until it is removed,
        // unlike the platform's distributed cache, where such an entry expires once the timeout
        // passes.
        @Override
        public void put(String key, Object value, int timeout, TimeUnit unit) {
            VALUES.put(key, value);
        }

        @Override
        public void remove(String key) {
            VALUES.remove(key);
        }
    };

    private final TempFileCacheDownloadable files = new TempFileCacheDownloadable() {
        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            String id = String.valueOf(NEXT_FILE.incrementAndGet());
            File dir = new File(TEMP_DIR, id);
            try {
                Files.createDirectories(dir.toPath());
                // a folder left by an earlier process of the same id holds nothing of this one
                for (File old : dir.listFiles()) {
                    Files.delete(old.toPath());
                }
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return URL_PREFIX + id;
        }

        @Override
        public Content get(String configKey, String id) {
            File file = fileOf(URL_PREFIX + id);
            return new Content() {
                @Override
                public InputStream getInputStream() {
                    try {
                        return new FileInputStream(file);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            };
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return INSTANCE;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return cache;
    }

    /**
     * The region is ignored in this stub: every region shares the one process-wide map with the
     * default cache, so the same key in two regions is one entry, unlike the platform, which keeps
     * each region's keys apart.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return cache;
    }

    public TempFileCache getTempFileCache() {
        return files;
    }

    /** The file a temp-file url stands for, or null when the url is not one. */
    public static File fileOf(String url) {
        if (url == null || !url.startsWith(URL_PREFIX)) {
            return null;
        }
        File[] found = new File(TEMP_DIR, url.substring(URL_PREFIX.length())).listFiles();
        return found == null || found.length == 0 ? null : found[0];
    }
}
