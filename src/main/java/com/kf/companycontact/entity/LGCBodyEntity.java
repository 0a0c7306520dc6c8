package com.kf.companycontact.entity;

/**
 * Body of the LGC reply: the agent's temporary chat groups and company groups, filled by Gson.
 */
public class LGCBodyEntity {
    private TempGroupInfo[] temp_chat_group;
    private GroupInfo[] group_info;

    public TempGroupInfo[] getTemp_chat_group() {
        return temp_chat_group;
    }

    public GroupInfo[] getGroup_info() {
        return group_info;
    }
}
