package kd.mmc.mrp.mservice.api;

import java.util.List;
import java.util.Map;

/** The adjust-suggestion service (mmc/mrp IAdjustSuggestService): releases suggestions to their supply bills. */
public interface IAdjustSuggestService {

    /** Answers "success" (released ids) and "error" (id -> reason). */
    Map<String, Object> releaseData(List<Long> ids);
}
