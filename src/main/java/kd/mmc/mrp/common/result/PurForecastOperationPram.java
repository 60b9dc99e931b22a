package kd.mmc.mrp.common.result;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * Parameters of a release / cancel-release of purchase-forecast rows: who and when, and the names used in messages.
 */
public class PurForecastOperationPram {

    private long publisher;
    private Date publishDateTime;
    private long modifier;
    private Date modifyDateTime;
    /** the publish state a row must have for the operation */
    private String enableStatusName;
    private String operateName;

    /**
     * Release sets the current user and now as publisher; cancel-release clears them. Both record the
     * current user and now as modifier.
     */
    public static PurForecastOperationPram initPram(String opKey) {
        // Any opKey other than "release", null included, is treated as cancel-release.
        boolean isRelease = "release".equals(opKey);
        long userId = RequestContext.get().getCurrUserId();
        // One instant serves as both publish and modify time, so on release the two times are
        // equal.
        Date now = new Date();
        PurForecastOperationPram pram = new PurForecastOperationPram();
        // Cancel-release writes 0 and null to clear the publisher and publish time.
        pram.publisher = isRelease ? userId : 0L;
        pram.publishDateTime = isRelease ? now : null;
        pram.modifier = userId;
        pram.modifyDateTime = now;
        if (isRelease) {
            // Only unpublished rows can be released.
            pram.enableStatusName = ResManager.loadKDString("未发布", "PurForecastOperationPram_0", "mmc-mrp-common");
            pram.operateName = ResManager.loadKDString("发布", "PurForecastOperationPram_1", "mmc-mrp-common");
        } else {
            // Only published rows can have their release cancelled.
            pram.enableStatusName = ResManager.loadKDString("已发布", "PurForecastOperationPram_2", "mmc-mrp-common");
            pram.operateName = ResManager.loadKDString("取消发布", "PurForecastOperationPram_3", "mmc-mrp-common");
        }
        return pram;
    }

    public long getPublisher() {
        return publisher;
    }

    public Date getPublishDateTime() {
        return publishDateTime;
    }

    public long getModifier() {
        return modifier;
    }

    public Date getModifyDateTime() {
        return modifyDateTime;
    }

    public String getEnableStatusName() {
        return enableStatusName;
    }

    public String getOperateName() {
        return operateName;
    }
}
