package cn.aldevia.sdk.core.advertiser;

import java.util.Objects;

/**
 * A device the advertiser looks for: its mac (null for a whole product) and product id. Equal
 * when both are equal; fields are mutable so one instance can serve as a lookup key.
 */
class BroadcastEntry {
    String mac;
    String pid;

    BroadcastEntry(String mac, String pid) {
        this.mac = mac;
        this.pid = pid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BroadcastEntry)) {
            return false;
        }
        BroadcastEntry that = (BroadcastEntry) o;
        return Objects.equals(mac, that.mac) && Objects.equals(pid, that.pid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mac, pid);
    }
}
