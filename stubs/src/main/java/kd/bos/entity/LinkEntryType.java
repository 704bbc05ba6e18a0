// Stand-in for the host platform's type of a link (source bill) entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LinkEntryType extends DynamicObjectType {
}
