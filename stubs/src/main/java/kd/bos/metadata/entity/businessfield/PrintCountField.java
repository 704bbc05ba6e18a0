// Stand-in for the host platform's design metadata of a business field of this kind.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class PrintCountField extends Field<Object> {
}
