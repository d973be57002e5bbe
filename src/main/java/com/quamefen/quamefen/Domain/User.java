package com.quamefen.quamefen.Domain;

/**
 * A user as seen from a meeting's list of participants; NewUser is the full model.
 */
public interface User {

    String getId();
}
