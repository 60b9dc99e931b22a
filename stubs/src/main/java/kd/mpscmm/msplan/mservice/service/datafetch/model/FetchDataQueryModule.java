// Stand-in for the msplan module's data-fetch query model: the entity, select list and filters of one data-source query.
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {
    private final String mt;
    private final List<String> selFields = new ArrayList<>();
    private final List<String> oqlFields = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public FetchDataQueryModule(String mt) {
        this.mt = mt;
    }

    /** Adds a field of the source entity under a name of the result. */
    public void addField(String sourceField, String alias) {
        selFields.add("(" + sourceField + ") " + alias);
        oqlFields.add(sourceField + " " + alias);
    }

    public void addFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public String getMt() {
        return mt;
    }

    /** The select fields as "(source field) alias". */
    public List<String> getSelFields() {
        return selFields;
    }

    public String getOql() {
        return String.join(",", oqlFields);
    }

    public QFilter[] getqFilters() {
        return qFilters.toArray(new QFilter[0]);
    }
}
