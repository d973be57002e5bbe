package com.quamefen.quamefen.Domain;

/**
 * A route as the tracking screens see it; Ruta is the full model.
 */
public interface Route {

    boolean getCiclismo();
}
