package com.quamefen.quamefen.Domain;

/**
 * Kind of place a detail screen shows; screens pass it as its ordinal under key "1".
 */
public enum TypePlace {
    poi, route
}
