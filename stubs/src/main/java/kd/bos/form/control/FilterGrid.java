// Stand-in for the host platform's filter grid: the columns it offers and the condition the user builds.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {

    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;
    private final FilterGridState filterGridState = new FilterGridState();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        addListener(listener);
    }

    /** The listeners may add filters to the F7 list of a referenced entity. */
    public BeforeFilterF7SelectEvent beforeF7Select(String refEntityId) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, refEntityId);
        for (BeforeFilterF7SelectListener listener : listenersOf(BeforeFilterF7SelectListener.class)) {
            listener.beforeF7Select(event);
        }
        return event;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.filterCondition = condition;
    }

    /** A user's condition row: a field offered by the grid, a compare type and a value. */
    public void addRow(String fieldName, String compareType, String value) {
        if (filterColumns.stream().noneMatch(column -> fieldName.equals(column.get("fieldName")))) {
            throw new IllegalArgumentException("The filter grid offers no field " + fieldName);
        }
        if (filterGridState.filterCondition == null) {
            filterGridState.filterCondition = new FilterCondition();
        }
        FilterCondition.FilterRow row = new FilterCondition.FilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        row.setValue(value);
        filterGridState.filterCondition.getFilterRow().add(row);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    @Override
    public String describe() {
        StringBuilder text = new StringBuilder("fields");
        filterColumns.forEach(column -> text.append(' ').append(column.get("fieldName")));
        FilterCondition condition = filterGridState.filterCondition;
        if (condition != null) {
            condition.getFilterRow().forEach(row -> text.append("; ").append(row.getFieldName()).append(' ')
                    .append(row.getCompareType()).append(' ').append(row.getValue()));
        }
        return text.toString();
    }

    /** What the grid holds. */
    public static class FilterGridState {

        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
