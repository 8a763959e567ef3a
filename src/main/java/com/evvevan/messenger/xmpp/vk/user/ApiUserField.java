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
    photo_big;

    /**
     * The "fields" parameter naming the given fields, for example "first_name,photo_medium".
     */
    public static String toParameter(Iterable<ApiUserField> fields) {
        // An empty iterable gives an empty string. Commas go only between names, so none leads or
        // trails. Order follows the iterable.
        final StringBuilder result = new StringBuilder();
        for (ApiUserField field : fields) {
            if (result.length() > 0) {
                result.append(',');
            }
            // name() is the constant's own name, which is sent as the API field name, so renaming
            // a constant changes the request.
            result.append(field.name());
        }
        return result.toString();
    }
}
