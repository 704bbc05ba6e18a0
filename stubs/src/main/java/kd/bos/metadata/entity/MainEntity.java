// Stand-in for the host platform's design metadata of a main entity.
package kd.bos.metadata.entity;

public class MainEntity extends EntityItem<Object> {
}
