/*
 * Mutable bean of five strings with plain getters and setters and no validation or defaults, so
 * every field reads null until its setter runs. Which fields a caller fills depends on whether the
 * instance is a category tile or an ad.
 */
package com.valrodex.wukong.model;

/**
 * 首页分类栏(标题、副标题、图标)或广告(链接、图标)的数据
 */
public class CommonInfo {

    private String title;
    private String subtitle;
    private String iconlink;
    private String adUrl;
    private String adIconUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getIconlink() {
        return iconlink;
    }

    public void setIconlink(String iconlink) {
        this.iconlink = iconlink;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getAdIconUrl() {
        return adIconUrl;
    }

    public void setAdIconUrl(String adIconUrl) {
        this.adIconUrl = adIconUrl;
    }
}
