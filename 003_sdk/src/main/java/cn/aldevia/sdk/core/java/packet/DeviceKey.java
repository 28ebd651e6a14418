/*
 * Identifies a device by MAC and product id, and offers both strict and loose matching; equals is
 * built on the strict form.
 */
package cn.aldevia.sdk.core.java.packet;

import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;

/**
 * 设备key,定位唯一设备
 */
public class DeviceKey {

    private String mac;
    private String pid;

    public String getMac() {
        return mac;
    }

    public String getPid() {
        return pid;
    }

    public DeviceKey setMac(String mac) {
        this.mac = mac;
        return this;
    }

    public DeviceKey setPid(String pid) {
        this.pid = pid;
        return this;
    }

    /**
     * deviceKey中mac为空时,只比较pid
     * @param mac 待对比的mac
     * @param pid 待对比的pid
     * @return true 匹配 false不匹配
     */
    public boolean matchesLoose(String mac, String pid) {
        if(StringUtil.isEmpty(pid)) {
            return false;
        }
        // Loose case: a key without a MAC matches any non-empty MAC on pid alone. For example, a
        // key (empty mac, pid p1) loosely matches (aa, p1), which the strict matches rejects.
        if(StringUtil.isEmpty(this.mac) && !StringUtil.isEmpty(mac)) {
            return StringUtil.equals(pid, this.pid);
        }
        return StringUtil.equals(pid, this.pid) && StringUtil.equals(mac, this.mac);
    }

    /**
     * Strict form: the pid must be non-empty and both fields must be equal.
     */
    public boolean matches(String mac, String pid) {
        if(StringUtil.isEmpty(pid)) {
            return false;
        }
        return StringUtil.equals(pid, this.pid) && StringUtil.equals(mac, this.mac);
    }

    @Override
    public String toString() {
        return "{\"mac\":" + this.mac + ",\"pid\":" + this.pid + "}";
    }

    @Override
    public int hashCode() {
        // The hash is the sum of the field hashes, with null fields adding nothing.
        int hashCode = 0;
        if(this.mac != null) {
            hashCode += this.mac.hashCode();
        }
        if(this.pid != null) {
            hashCode += this.pid.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object object) {
        if(CommonUtil.isClassEquals(getClass(), object)) {
            DeviceKey other = (DeviceKey) object;
            // This delegates to matches, so two keys whose pid is empty are never equal.
            return other.matches(this.mac, this.pid);
        } else {
            return false;
        }
    }
}
