package com.calvovia.ufm.mq;

/**
 * Reads the trigger message (MQTMC2, in its character form) that an IBM MQ trigger monitor passes
 * as the first argument: StrucId(4) Version(4) QName(48) ProcessName(48) TriggerData(64)
 * ApplType(4) ApplId(256) EnvData(128) UserData(128) [QMgrName(48)].
 */
public class MQTrigger
{
    /**
     * TriggerData starts after StrucId, Version, QName and ProcessName: 4 + 4 + 48 + 48 = 104.
     */
    private static final int TRIGGER_DATA = 4 + 4 + 48 + 48;
    /**
     * UserData starts after TriggerData, ApplType, ApplId and EnvData: 104 + 64 + 4 + 256 + 128 =
     * 556.
     */
    private static final int USER_DATA    = TRIGGER_DATA + 64 + 4 + 256 + 128;

    private final String triggerData;
    private final String userData;

    public MQTrigger(String triggerMessage)
    {
        // The message must reach the end of UserData (556 + 128 = 684 characters). The optional
        // QMgrName is not required.
        if (triggerMessage == null || triggerMessage.length() < USER_DATA + 128 || !triggerMessage.startsWith("TMC "))
        {
            throw new IllegalArgumentException("Not an MQ trigger message.");
        }
        this.triggerData = triggerMessage.substring(TRIGGER_DATA, TRIGGER_DATA + 64).trim();
        this.userData = triggerMessage.substring(USER_DATA, USER_DATA + 128).trim();
    }

    public String getTriggerData()
    {
        return this.triggerData;
    }

    public String getUserData()
    {
        return this.userData;
    }
}
