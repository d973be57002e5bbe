/*
 * Supplies only the title and image of each Evento; everything else comes from MenuTilesAdapter.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;

import com.quamefen.quamefen.Domain.Evento;

import java.util.ArrayList;

/**
 * Events as menu tiles: first photo and title. Keeps the caller's list.
 */
public class EventosAdapter extends MenuTilesAdapter<Evento> {

    public EventosAdapter(Context context, ArrayList<Evento> options, ItemClickListener listener) {
        super(context, options, listener);
    }

    @Override
    protected String title(Evento evento) {
        return evento.getTitle();
    }

    @Override
    protected String image(Evento evento) {
        // First photo URL, or null when the list is null or empty; for example, photos
        // ["a.jpg","b.jpg"] give "a.jpg".
        return evento.getUrlsFotos() == null || evento.getUrlsFotos().isEmpty() ? null : evento.getUrlsFotos().get(0);
    }
}
