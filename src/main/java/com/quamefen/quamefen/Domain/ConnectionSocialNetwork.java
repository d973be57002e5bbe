/*
 * Carries a social network login token, secret and API version, plus two integer codes defined for
 * the type field.
 */
package com.quamefen.quamefen.Domain;

import lombok.Data;

@Data
public class ConnectionSocialNetwork {

    public static final int LOGIN_TWITTER = 1;
    public static final int LOGIN_FB = 2;

    private String token;
    private String secret;
    private String apiVersion;
    private int type;
}
