/*
 * Gson model for one entry of a friends list: SerializedName maps the VK keys such as uid,
 * first_name and photo_big onto camel-case fields, and Expose marks each field so it is still read
 * when Gson is built with excludeFieldsWithoutExposeAnnotation. Values are set only through
 * deserialization, since the class has no setters. The two flags arrive as integers and are turned
 * into booleans by the accessors, while sex and bdate are returned raw.
 */
package com.evvevan.messenger.xmpp.vk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Friend {

    @Expose
    @SerializedName("uid")
    private long userId;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    private String nickname;

    @Expose
    private String domain;

    /**
     * Kept as the raw integer from JSON; no mapping to a named value is done here.
     */
    @Expose
    private int sex;

    /**
     * Stored as the unparsed bdate string.
     */
    @Expose
    @SerializedName("bdate")
    private String birthDay;

    /**
     * Integer flag; hasMobile() treats only 1 as true, so 0, 2 or -1 all give false.
     */
    @Expose
    @SerializedName("has_mobile")
    private int hasMobile;

    /**
     * Same convention as hasMobile: isOnline() is true only when the value is exactly 1.
     */
    @Expose
    private int online;

    @Expose
    private String photo;

    @Expose
    @SerializedName("photo_medium")
    private String photoMedium;

    @Expose
    @SerializedName("photo_big")
    private String photoBig;

    public long getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getSex() {
        return sex;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDomain() {
        return domain;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoMedium() {
        return photoMedium;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getPhotoBig() {
        return photoBig;
    }

    public boolean hasMobile() {
        return hasMobile == 1;
    }

    public boolean isOnline() {
        return online == 1;
    }
}
