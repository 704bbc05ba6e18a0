// Stand-in for the host platform's entry grid: the rows of an entry of the model, the selected rows and the focused row
// (the model's current row of the entry, whose sub-entry rows the grid shows).
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    /** A user's click on a row: it becomes the focused row. */
    public void entryRowClick(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
    }
}
