package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.content.Context;

import com.quamefen.quamefen.Domain.Viaje;

import java.util.ArrayList;

/**
 * Travels as menu tiles showing their title. Keeps the caller's list.
 */
public class ViajesAdapter extends MenuTilesAdapter<Viaje> {

    public ViajesAdapter(Context context, ArrayList<Viaje> options, ItemClickListener listener) {
        super(context, options, listener);
    }

    @Override
    protected String title(Viaje viaje) {
        return viaje.getTitulo();
    }

    /** A travel has no picture of its own. */
    @Override
    protected String image(Viaje viaje) {
        return null;
    }
}
