/*
 * Read-only holder for an authorised user's union id, nickname and avatar image field, exposed
 * through getters only.
 */
package com.dalvetra.salesassistant.domain;

/**
 * 微信授权用户信息（user/getUnionId）
 */
public class UnionInfo {

    private String unionid;
    private String nickname;
    private String headimgurl;

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
