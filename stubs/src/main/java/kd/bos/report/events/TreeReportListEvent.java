// Stand-in for the host platform's event asking whether a report grid is a tree (kd.bos).
package kd.bos.report.events;

public class TreeReportListEvent {
    /**
     * The flag is dropped here; the platform's event keeps it to decide whether the grid shows as
     * a tree.
     */
    public void setTreeReportList(boolean treeReportList) {
    }
}
