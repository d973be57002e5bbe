package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.Context;

import com.quamefen.quamefen.Domain.Evento;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.dashboard.MenuTilesAdapter;
import com.quamefen.quamefen.R;

import java.util.ArrayList;

/**
 * The routes of an event, point or travel as menu tiles. A linked route carries only its id, so
 * the tile reads "Ruta" and that id; tapping it loads the route.
 */
public class PointRoutesAdapter extends MenuTilesAdapter<Evento.RutaEvento> {

    public PointRoutesAdapter(Context context, ArrayList<Evento.RutaEvento> options, ItemClickListener listener) {
        super(context, options, listener);
    }

    @Override
    protected String title(Evento.RutaEvento ruta) {
        return mContext.getString(R.string.ruta) + " " + ruta.getIdruta();
    }

    @Override
    protected String image(Evento.RutaEvento ruta) {
        return null;
    }
}
