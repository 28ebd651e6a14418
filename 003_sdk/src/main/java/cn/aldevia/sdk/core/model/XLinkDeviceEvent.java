/*
 * Holds a raw device event as a type, a length and value bytes. Its value is decoded on request
 * into one of three firmware message classes chosen by type. Each parse call decodes value again
 * through ModelActionManager, and nothing decoded is kept.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.ParseAction;
import cn.aldevia.sdk.core.java.model.local.FirmwareReportUpgradeResult;
import cn.aldevia.sdk.core.java.model.local.FirmwareReportVersion;
import cn.aldevia.sdk.core.java.model.local.FirmwareUpgradeTaskRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkDeviceEvent {

    public static final int TYPE_FIRMWARE_CHECK_UPGRADE_TASK = 1; //查询设备是否需要升级
    public static final int TYPE_FIRMWARE_REPORT_UPGRADE_RESULT = 2; //上报设备的升级状态
    public static final int TYPE_FIRMWARE_REPORT_VERSION = 3; //上报设备的版本号

    public int type;
    public int len;
    public byte[] value;

    public XLinkDeviceEvent(int type, int len, byte[] value) {
        this.type = type;
        this.len = len;
        this.value = value;
    }

    @Nullable
    public <T> T parseFrame2DeviceEvent(@NotNull Class<T> tClass) {
        ParseAction parsedAction = getParsedAction();
        if (tClass.isInstance(parsedAction)) {
            return (T) parsedAction;
        }
        return null;
    }

    @Nullable
    private ParseAction getParsedAction() {
        // Only value is decoded here. The len field is not consulted.
        switch (this.type) {
            case TYPE_FIRMWARE_CHECK_UPGRADE_TASK:
                return ModelActionManager.parseBytes(FirmwareUpgradeTaskRequest.class, this.value);
            case TYPE_FIRMWARE_REPORT_UPGRADE_RESULT:
                return ModelActionManager.parseBytes(FirmwareReportUpgradeResult.class, this.value);
            case TYPE_FIRMWARE_REPORT_VERSION:
                return ModelActionManager.parseBytes(FirmwareReportVersion.class, this.value);
            default:
                return null;
        }
    }

}
