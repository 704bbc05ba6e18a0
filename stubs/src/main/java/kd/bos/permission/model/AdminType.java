// Stand-in for the host platform's administrator kinds.
package kd.bos.permission.model;

public enum AdminType {
    Administrator
}
