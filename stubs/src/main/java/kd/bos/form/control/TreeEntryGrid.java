// Stand-in for the host platform's tree entry grid (kd.bos): an entry grid whose rows fold.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key) {
        super(key);
    }

    public void collapse(int row) {
        // folding rows changes nothing a plain stand-in shows
    }

    public void expand(int row) {
        // folding rows changes nothing a plain stand-in shows
    }
}
