// Stand-in for the host platform's design metadata of a field of this kind.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
}
