// Stand-in for the host platform's entry grid: the rows of an entry of the model, and the selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }
}
