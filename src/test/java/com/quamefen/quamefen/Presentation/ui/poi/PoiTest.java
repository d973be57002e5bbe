package com.quamefen.quamefen.Presentation.ui.poi;

import static com.quamefen.quamefen.Presentation.ui.dashboard.ServicesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.DashboardFragment;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.Presentation.ui.route.RouteFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.ImageGalleryDialogFragment;
import com.quamefen.quamefen.Presentation.ui.video.VideoActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 29, 30, 33, 39: a point or an event, its photos, links, map and routes; comments; the reservation popup; a video. */
public class PoiTest extends AppTest {

    /** Opens a leaf of the services menu and one of its items. */
    static MainActivity open(String email, String leaf, String item) {
        MainActivity main = services(email);
        RecyclerView list = top(main, DashboardFragment.class).getView().findViewById(R.id.rv_values);
        tap(list, leaf);
        tap(list, item);
        return main;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pointShowsItsDetailPhotosMapAndRoutes() throws Exception {
        MainActivity main = open("eva@club.example", "Talleres", "Taller Ciclos Son Rapinya");
        PoiFragment poi = top(main, PoiFragment.class);
        View v = poi.getView();
        assertEquals("Camí de la Vileta 12, Palma", text(v, R.id.tv_address));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_phone).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.tv_web).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.bt_rent).getVisibility());
        assertEquals("Reservar", text(v, R.id.bt_1));
        v.findViewById(R.id.tv_phone).performClick();
        assertEquals("tel:971000101", nextStarted().getDataString());

        // photos: a picture opens the gallery, a video the player
        ViewPager photos = laidOut(v.findViewById(R.id.vp_photos));
        assertEquals(2, photos.getAdapter().getCount());
        photos.setCurrentItem(1);
        idleUntil("the video page", () -> laidOut(photos).getChildCount() == 2);
        for (int i = 0; i < 2; i++) photos.getChildAt(i).findViewById(R.id.iv_photo).performClick();
        top(main, ImageGalleryDialogFragment.class);
        Intent video = nextStarted();
        assertTrue(video.getStringExtra("url").endsWith("taller-son-rapinya.mp4"));
        launch(video);

        // favourite, share
        v.findViewById(R.id.fav_iv).performClick();
        idleUntil("the favourite", () -> server.rows("favorites").stream().anyMatch(f -> f.get("item").getAsString().equals("punto:1")));
        v.findViewById(R.id.share_iv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1", ((Punto) awaitNextStarted().getSerializableExtra("poi")).getId());

        // premium: the first button asks for a reservation
        v.findViewById(R.id.bt_1).performClick();
        assertEquals(ReservationPopupActivity.class.getName(), nextStarted().getComponent().getClassName());

        // its map: map type, how to arrive
        v.findViewById(R.id.bt_map).performClick();
        PoiMapFragment mapScreen = top(main, PoiMapFragment.class);
        PlaceMapFragment map = (PlaceMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.map_fragment);
        idleUntil("the point on its map", () -> later() && map.googleMap.getMarkers().size() == 1);
        mapScreen.getView().findViewById(R.id.layers_tv).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil("the map type", () -> true);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.googleMap.getMapType());
        mapScreen.getView().findViewById(R.id.bt_how_to_arrive).performClick();
        assertEquals("google.navigation:q=39.586,2.621", nextStarted().getDataString());
        main.onBackPressed();

        // its routes
        v.findViewById(R.id.bt_routes).performClick();
        PointRoutesActivity routes = (PointRoutesActivity) launch(awaitNextStarted());
        tap(routes.findViewById(R.id.rv_values), "Ruta 1");
        assertEquals("Palma – Valldemossa", ((Ruta) top(routes, RouteFragment.class).getArguments().getSerializable("route")).getTitle());
    }

    @Test
    public void commentingUpdatesTheListCountAndScore() throws Exception {
        MainActivity main = open("fede@club.example", "Talleres", "Bike Service Alcúdia");
        View poi = top(main, PoiFragment.class).getView();
        poi.findViewById(R.id.bt_comments).performClick();
        View comments = top(main, CommentFragment.class).getView();
        assertEquals(View.VISIBLE, comments.findViewById(R.id.tv_no_comments).getVisibility());

        comments.findViewById(R.id.add_comment_fb).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_title)).setText("Rápidos");
        ((EditText) dialog.findViewById(R.id.et_body)).setText("Me cambiaron la cadena en diez minutos");
        dialog.findViewById(R.id.iv_score_3).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil("the new comment", () -> row(comments.findViewById(R.id.rv_values), "Me cambiaron la cadena") != null);
        assertEquals("4", server.rows("placeComments").get(0).get("valoracion").getAsString());
        assertEquals(View.GONE, comments.findViewById(R.id.tv_no_comments).getVisibility());
        assertEquals("1", text(poi, R.id.tv_comments_count));
        ImageView fourth = poi.findViewById(R.id.iv_score_3), fifth = poi.findViewById(R.id.iv_score_4);
        assertEquals(((ImageView) poi.findViewById(R.id.iv_score_0)).getColorFilter(), fourth.getColorFilter());
        assertNotEquals(fourth.getColorFilter(), fifth.getColorFilter());

        // an empty comment: the server's message
        comments.findViewById(R.id.add_comment_fb).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Escribe un comentario", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, server.rows("placeComments").size());
    }

    @Test
    public void eventShowsItsDetailAndRoutes() throws Exception {
        MainActivity main = open("gala@club.example", "Eventos", "Marcha cicloturista Volta al Nord");
        View v = top(main, PoiFragment.class).getView();
        assertEquals("Marcha cicloturista Volta al Nord", text(v, R.id.tv_name));
        assertEquals(View.GONE, v.findViewById(R.id.bt_comments).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_email).getVisibility());
        v.findViewById(R.id.fav_iv).performClick();
        idleUntil("the favourite", () -> server.rows("favorites").stream().anyMatch(f -> f.get("item").getAsString().equals("evento:1")));
        v.findViewById(R.id.bt_routes).performClick();
        PointRoutesActivity routes = (PointRoutesActivity) launch(awaitNextStarted());
        tap(routes.findViewById(R.id.rv_values), "Ruta 2");
        assertEquals("Port de Pollença – Cap de Formentor", ((Ruta) top(routes, RouteFragment.class).getArguments().getSerializable("route")).getTitle());
    }
}
