// Stand-in for the host platform's state of an entry grid in the browser: its focused and selected rows.
package kd.bos.form.control;

public class EntryState {

    private final EntryGrid grid;

    EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    /** The focused row, or -1 when the entry has no rows. */
    public int getFocusRow() {
        return grid.getView().getModel().getEntryRowCount(grid.getKey()) == 0 ? -1
                : grid.getView().getModel().getEntryCurrentRowIndex(grid.getKey());
    }

    public void setFocusRow(int row) {
        grid.getView().getModel().setEntryCurrentRowIndex(grid.getKey(), row);
    }

    public void selectRow(int row) {
        grid.selectRows(row);
    }
}
