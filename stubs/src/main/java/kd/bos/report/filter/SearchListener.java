// Stand-in for the host platform's report filter search listener (kd.bos).
package kd.bos.report.filter;

import kd.bos.report.events.SearchEvent;

public interface SearchListener {
    void search(SearchEvent e);
}
