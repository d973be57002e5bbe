package com.quamefen.quamefen.Domain;

/**
 * A point as the rental web page sees it; Punto is the full model.
 */
public interface Poi {

    String getYourentabike();

    String getYourentabikePlt();
}
