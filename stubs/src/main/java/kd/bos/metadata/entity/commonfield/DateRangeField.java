// Stand-in for the host platform's design metadata of a date range field, stored as a start and an end field.
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends TimeRangeField {
}
