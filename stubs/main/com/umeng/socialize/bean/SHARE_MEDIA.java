// Stand-in for Umeng's share SDK: the platforms the app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Five platforms only; Umeng's enum has many more.
     */
    SINA, WEIXIN, WEIXIN_CIRCLE, QZONE, QQ
}
