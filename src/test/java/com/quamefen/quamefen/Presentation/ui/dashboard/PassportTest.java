package com.quamefen.quamefen.Presentation.ui.dashboard;

import static com.quamefen.quamefen.Presentation.ui.dashboard.ServicesTest.*;
import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PoiFragment;
import com.quamefen.quamefen.Presentation.ui.poi.ReservationPopupActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 31 and 33: passport activation (drawer entry 0) and a premium point's reservation request. */
public class PassportTest extends AppTest {

    static void pick(ReservationPopupActivity popup, int field, int day) {
        popup.findViewById(field).requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 9, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the date", () -> ((TextView) popup.findViewById(field)).length() > 0);
    }

    static ReservationPopupActivity reserve(View poi, String comment) throws Exception {
        poi.findViewById(R.id.bt_1).performClick();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps the screen
        ReservationPopupActivity popup = (ReservationPopupActivity) launch(awaitNextStarted());
        pick(popup, R.id.et_date_start, 3);
        pick(popup, R.id.et_date_end, 5);
        ((EditText) popup.findViewById(R.id.et_comment)).setText(comment);
        popup.findViewById(R.id.confirm_tv).performClick();
        idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return popup;
    }

    @Test
    public void passportActivationLetsAPremiumPointBeReserved() throws Exception {
        MainActivity main = services("hugo@club.example");
        RecyclerView list = top(main, DashboardFragment.class).getView().findViewById(R.id.rv_values);
        tap(list, "Talleres");
        tap(list, "Taller Ciclos Son Rapinya");
        View poi = top(main, PoiFragment.class).getView();
        ReservationPopupActivity refused = reserve(poi, "Dos bicis de carretera");
        assertEquals("Necesitas un pasaporte activo para reservar", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());

        ListView drawer = main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View entry = drawer.getAdapter().getView(i, null, drawer);
            if (texts(entry).contains("Pasaporte")) entry.performClick();
        }
        View v = top(main, PassportFragment.class).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.buyPass_tv).getVisibility());
        ((EditText) v.findViewById(R.id.code_et)).setText("PASS93-NOPE");
        v.findViewById(R.id.send_tv).performClick();
        idleUntil("the server's message", () -> "El código no es válido".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) v.findViewById(R.id.code_et)).setText("PASS93-TRIAL");
        v.findViewById(R.id.send_tv).performClick();
        idleUntil("the active passport", () -> v.findViewById(R.id.active_ll).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, v.findViewById(R.id.inactive_ll).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.buyPass_tv).getVisibility());
        assertEquals("PASS93-TRIAL", ((TextView) v.findViewById(R.id.code_tv)).getText().toString());
        assertTrue(((TextView) v.findViewById(R.id.date_tv)).getText().toString().startsWith("Pasaporte válido hasta "));
        NewUser stored = UserService.getNewUser(RuntimeEnvironment.getApplication());
        assertTrue(stored.isPassportActive());
        assertEquals("PASS93-TRIAL", stored.getPassportCode());
        assertEquals("PASS93-TRIAL", server.rows("users").stream().filter(u -> u.get("id").getAsString().equals(stored.getId())).findFirst().get().get("passportCode").getAsString());

        main.onBackPressed();
        ReservationPopupActivity sent = reserve(poi, "Dos bicis de carretera");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Solicitud de reserva enviada"));
        assertTrue(sent.isFinishing());
        JsonObject row = server.rows("reservations").get(0);
        assertEquals("03-10-2026", row.get("fecha_inicio").getAsString());
        assertEquals("05-10-2026", row.get("fecha_fin").getAsString());
        assertEquals("taller@ciclos.example", row.get("email").getAsString());
        assertEquals("Dos bicis de carretera", row.get("comentario").getAsString());
    }
}
