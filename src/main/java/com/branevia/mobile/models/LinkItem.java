/*
 * Describes one link entry from JSON: a category, a target platform, up to three link strings, a
 * rank, an image URL and a title. getResolvedString picks the title to display. It prefers the
 * text looked up through titleStringKey and falls back to the plain title.
 */
package com.branevia.mobile.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.i18n.StringUtil;

public class LinkItem {
    public static enum Category {
        @SerializedName("1") LINK,
        @SerializedName("2") SOCIAL,
        @SerializedName("3") TRANSIT
    }
    public static enum Platform {
        @SerializedName("mpw") MPW,
        @SerializedName("ios") IOS,
        @SerializedName("android") ANDROID,
        @SerializedName("all") ALL

    }
    @SerializedName("platform")
    Platform platform;

    @SerializedName("category_id")
    Category category;

    @SerializedName("title")
    String title;

    @SerializedName("title_string_key")
    String titleStringKey;

    @SerializedName("link_primary")
    String linkPrimary;

    @SerializedName("link_secondary")
    String linkSecondary;

    @SerializedName("link_tertiary")
    String linkTertiary;

    @SerializedName("rank")
    int rank;

    @SerializedName("image_url")
    String imageUrl;

    public String getResolvedString() {
        String value;
        // TextUtils.isEmpty treats null and "" alike, so an absent key and an empty lookup result
        // both drop through to title, which may itself be null.
        if ( !TextUtils.isEmpty(titleStringKey) ) {
            value = StringUtil.getString(titleStringKey);
            if ( !TextUtils.isEmpty(value) ) {
                return value;
            }
        }

        return title;
    }
    public String getTitle() { return title; }

    public String getTitleStringKey() { return titleStringKey; }

    public Category getCategory() { return category; }

    public Platform getPlatform() { return platform; }

    public String getLinkPrimary() { return linkPrimary; }

    public String getLinkSecondary() { return linkSecondary; }

    public String getLinkTertiary() { return linkTertiary; }

    public int getRank() { return rank; }

    public String getImageUrl() {
        return imageUrl;
    }
}
