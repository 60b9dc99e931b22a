package kd.mmc.mrp.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Download permissions of exported temp files.
 */
public class FilePermissionUtil {

    /**
     * Cache region that holds one permission record per exported temp file.
     */
    private static final String REGION = "mrp_filepermission";
    /**
     * 2 * 3600 = 7200 seconds, i.e. two hours; the put below reads it in seconds.
     */
    private static final int TIMEOUT = 2 * 3600;

    private FilePermissionUtil() {
    }

    /**
     * Records that the current user may download the temp file at {@code tempUrl}, granted by the permission item
     * {@code permItemId} of the entity in the app; the record lives as long as the temp file.
     */
    public static void addFilePermission(String tempUrl, String serviceAppId, String entityNumber, String permItemId) {
        Map<String, Object> permission = new HashMap<>(8);
        // Records the user of the granting request; the record is keyed by the temp URL alone.
        permission.put("user", RequestContext.get().getCurrUserId());
        permission.put("app", serviceAppId);
        permission.put("entity", entityNumber);
        permission.put("permItem", permItemId);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION)
                .put(tempUrl, SerializationUtils.toJsonString(permission), TIMEOUT, TimeUnit.SECONDS);
    }
}
