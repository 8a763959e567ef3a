package com.evvevan.messenger.xmpp.vk.user;

/**
 * User profile fields that VK returns when they are named in a request's "fields" parameter; the
 * constant names are the API's field names.
 */
public enum ApiUserField {
    first_name,
    last_name,
    nickname,
    domain,
    sex,
    bdate,
    has_mobile,
    online,
    photo,
    photo_medium,
    photo_big
}
