/*
 * Permission checker that allows every request and returns each identity unchanged as its name.
 */
package cn.aldevia.sdk.core.java.inner;

public class PassThroughPermissionChecker implements PermissionChecker {
    @Override
    public boolean isAllowed(String deviceKey, String clientIdentity) {
        return true;
    }

    @Override
    public String resolveName(String identity) {
        return identity;
    }
}
