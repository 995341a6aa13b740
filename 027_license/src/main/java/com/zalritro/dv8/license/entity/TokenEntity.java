package com.zalritro.dv8.license.entity;

/**
 * Bearer token of the licence server requests: the activation code as given.
 */
public class TokenEntity {

    private final String token;

    public TokenEntity(String activationCode) {
        this.token = activationCode;
    }

    public String getToken() {
        return token;
    }

}
