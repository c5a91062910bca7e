/*
 * Stand-in for the platform's runtime metadata kinds: only the permission-control kind, with a
 * number of the stand-in's own.
 */
package kd.bos.entity;

public enum RuntimeMetaType {

    PermissionControlType(1);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
