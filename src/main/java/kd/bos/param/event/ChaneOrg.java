/*
 * Pairs a new root org id with an old root org id so the pair can be used as a hash map key, with
 * equality and hash code both taken from the two ids.
 */
package kd.bos.param.event;

import java.util.Objects;

class ChaneOrg {

    public ChaneOrg(Long newRootId, Long oldRootId) {
        this.newRootId = newRootId;
        this.oldRootId = oldRootId;
    }


    public Long getNewRootId() {
        return newRootId;
    }

    public void setNewRootId(Long newRootId) {
        this.newRootId = newRootId;
    }

    public Long getOldRootId() {
        return oldRootId;
    }

    public void setOldRootId(Long oldRootId) {
        this.oldRootId = oldRootId;
    }

    private Long newRootId;
    private Long oldRootId;


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ChaneOrg that = (ChaneOrg) o;
        // Calls equals on this object's own ids, so both ids must be non-null here, while hashCode
        // goes through Objects.hash, which accepts nulls.
        return newRootId.equals(that.newRootId) && oldRootId.equals(that.oldRootId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(newRootId, oldRootId);
    }
}
