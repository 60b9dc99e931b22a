// Stand-in for the host platform's entry grid (kd.bos): selected rows, column settings and row/link listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Keeps a copied selection, a focus row and listener lists. A non-negative focus sets the model's
 * current entry row when a model exists. state lists the selected rows, and setColumnProperty does
 * nothing.
 */
public class EntryGrid extends Container {
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects one row; -1 clears the selection. */
    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    /** Selects the rows; the focused row becomes the entry's current row, as on the platform. */
    public void selectRows(int[] rows, int focus) {
        selectRows = rows == null ? new int[0] : rows.clone();
        focusRow = focus;
        if (focus >= 0 && view != null && view.getModel() != null) {
            view.getModel().setEntryCurrentRowIndex(key, focus);
        }
    }

    public EntryState getEntryState() {
        return new EntryState(focusRow);
    }

    public void setColumnProperty(String column, String property, Object value) {
    }

    @Override
    public String state() {
        return selectRows.length == 0 ? null : "selected=" + Arrays.toString(selectRows);
    }
}
