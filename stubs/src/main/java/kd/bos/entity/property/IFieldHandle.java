// Stand-in for the host platform's field handle: a field with a formula or variable default.
package kd.bos.entity.property;

public interface IFieldHandle {

    FieldDefValue getDefValue2();
}
