// Stand-in for the host platform's temp-file cache (kd.bos): keeps a stream as a file and gives its url.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);
}
