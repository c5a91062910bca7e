/*
 * Stand-in for the platform's permission-control metadata: a bean with whether the front end may
 * open the form directly (allowed unless the metadata says otherwise).
 */
package kd.bos.metadata.perm;

public class PermissionControl {

    private boolean allowFrontAccess = true;

    public boolean isAllowFrontAccess() {
        return allowFrontAccess;
    }

    public void setAllowFrontAccess(boolean allowFrontAccess) {
        this.allowFrontAccess = allowFrontAccess;
    }
}
