/*
 * Robolectric tests that drive the meeting screens against the test server, reached through call
 * and read back through server.rows. The first test creates a meeting from a group's detail
 * screen: it passes the form's validation alerts, fills in every field, then checks the stored row
 * and the group's meeting list. The second seeds meetings on the server and opens the meetings
 * fragment through MainActivity's private goToQuedadas. It then switches between pending and past,
 * refreshes by pulling, leaves and joins a meeting, opens its track, edits it and deletes it. The
 * helpers play the user's gestures (picking a time, pulling the list) or create and inspect
 * meetings on the server directly.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import static com.quamefen.quamefen.Presentation.ui.groups.GroupsTest.alertText;
import static com.quamefen.quamefen.Presentation.ui.groups.GroupsTest.row;
import static com.quamefen.quamefen.Presentation.ui.groups.GroupsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.Meeting;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.groups.GroupDetailActivity;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsTest;
import com.quamefen.quamefen.Presentation.ui.home.NewsFeedTest;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Meetings of a group, the meetings list, a meeting's detail, creating, editing and deleting one. */
public class MeetingsTest extends AppTest {

    @Test
    public void createAMeetingFromItsGroup() throws Exception {
        // The signed-in user creates the group and so is allowed to add meetings to it.
        NewUser gil = signedIn("gil@meetings.es", "Gil");
        String groupId = GroupsTest.group(gil, "Rodadores", false);
        // The group is read back from the server, so the Intent carries the same Group object the
        // app itself would pass to the detail screen.
        Group group = new Gson().fromJson(call("GET", "groups/getGroup.php?idUser=" + gil.getId() + "&idGroup=" + groupId, null), Group.class);
        ActivityController<GroupDetailActivity> detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent().putExtra("group", group).putExtra("showSubscribeButton", false)).setup();
        detail.get().findViewById(R.id.add_meeting_tv).performClick();
        // awaitNextStarted waits for the Intent the click starts, and the assertion checks that it
        // carries the same group id.
        Intent opened = awaitNextStarted();
        assertEquals(groupId, ((Group) opened.getSerializableExtra("group")).getId());
        AddMeetingActivity add = (AddMeetingActivity) launch(opened);

        // Saving with every field empty must stop at the first validation alert.
        add.findViewById(R.id.save_tv).performClick();
        assertEquals("Empty fields", alertText());
        // DatePickerDialog months are zero-based, so getMonthValue() - 1 is passed; for example,
        // month 7 of the LocalDate becomes 6 in the picker.
        LocalDate day = LocalDate.now().plusMonths(2);
        // Focusing the date field opens the picker, and the latest dialog is taken as that picker.
        add.findViewById(R.id.date_et).requestFocus();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date callback write the field before the next picker
        // opens.
        shadowOf(Looper.getMainLooper()).idle();
        pickTime(add, R.id.startHour_et, 9, 5);
        pickTime(add, R.id.endHour_et, 13, 30);
        // With the date and both times set, the alert moves on to the missing sport, so emptiness
        // is checked before the sport.
        add.findViewById(R.id.save_tv).performClick();
        assertEquals("Select sport", alertText());
        add.findViewById(R.id.sport_et).requestFocus();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Ciclismo", text(add.getWindow().getDecorView(), R.id.sport_et));
        // The routes load asynchronously, so the click is repeated until a route dialog is
        // actually showing.
        idleUntil("the routes to choose", () -> {
            add.findViewById(R.id.select_route_tv).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
        });
        AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
        // The title of item 1 is captured before the click so the field and the server's
        // ruta.nombre can be compared with it.
        String routeTitle = routes.getListView().getAdapter().getItem(1).toString();
        shadowOf(routes).clickOnItem(1);
        assertEquals(routeTitle, text(add.getWindow().getDecorView(), R.id.route_et));
        assertEquals(View.VISIBLE, add.findViewById(R.id.route_ll).getVisibility());
        ((TextView) add.findViewById(R.id.name_et)).setText("Vuelta al pantano");
        ((TextView) add.findViewById(R.id.description_et)).setText("Ritmo tranquilo");
        ((TextView) add.findViewById(R.id.participants_et)).setText("12");
        ((TextView) add.findViewById(R.id.trackUrl_et)).setText("https://tracks.example/pantano.gpx");
        GroupsTest.pickPhoto(add, add.findViewById(R.id.iv_meeting));
        add.findViewById(R.id.save_tv).performClick();
        // The activity finishes only after the save succeeds, so isFinishing marks the meeting as
        // stored.
        idleUntil("the meeting stored", add::isFinishing);

        JsonObject m = server.rows("meetings").stream().filter(x -> x.get("titulo").getAsString().equals("Vuelta al pantano")).findFirst().get();
        assertEquals("Ritmo tranquilo", m.get("descripcion").getAsString());
        // The server keeps the date as dd/MM/yyyy with zero padding, whatever the picker's
        // zero-based month was.
        assertEquals(day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), m.get("fechaquedada").getAsString());
        assertEquals("09:05", m.get("horainicio").getAsString());
        assertEquals("13:30", m.get("horafinprevista").getAsString());
        assertEquals("1", m.get("iddeporte").getAsString());
        assertEquals(groupId, m.get("idgrupo").getAsString());
        assertEquals("12", m.get("maxparticipantes").getAsString());
        assertEquals("https://tracks.example/pantano.gpx", m.get("track_url").getAsString());
        // The chosen route is checked through getQuedadasByGroup, which returns it nested as
        // ruta.nombre on the group's only meeting.
        assertEquals(routeTitle, JsonParser.parseString(call("GET", "meetings/getQuedadasByGroup.php?idGroup=" + groupId + "&idUser=" + gil.getId(), null))
                .getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("ruta").get("nombre").getAsString());
        // imagen holds a URL; removing everything up to /uploads/ leaves the file name that
        // server.upload reads, and that file must not be empty.
        assertTrue(server.upload(m.get("imagen").getAsString().replaceAll(".*/uploads/", "")).length > 0);

        // Pausing and resuming the still-open group detail makes it reload its meetings list.
        detail.pause().resume();
        RecyclerView meetings = detail.get().findViewById(R.id.rv_meetings);
        idleUntil("the meeting among the group's", () -> meetings.getAdapter() != null && meetings.getAdapter().getItemCount() == 1);
        assertEquals("Vuelta al pantano", text(row(meetings, 0), R.id.tv_title));
        // Tapping the row opens MeetingDetailActivity with the meeting passed as a serializable
        // extra.
        row(meetings, 0).performClick();
        Intent shown = awaitNextStarted();
        assertEquals(MeetingDetailActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Vuelta al pantano", ((Meeting) shown.getSerializableExtra("meeting")).getTitulo());
    }

    @Test
    public void listJoinLeaveEditAndDeleteMeetings() throws Exception {
        // Hugo signs in as the creator of every seeded meeting.
        NewUser hugo = signedIn("hugo@meetings.es", "Hugo");
        // One meeting is ten days ahead (sport "2", with a track), and another is ten days back
        // with no track, so each tab has exactly one.
        meeting(hugo, "Subida al puerto", LocalDate.now().plusDays(10), "2", "https://tracks.example/puerto.gpx");
        meeting(hugo, "Ruta de ayer", LocalDate.now().minusDays(10), "3", "");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The drawer shows no meetings entry in this build (MyConfig.showQuedadasOption()); the screen is opened as its entry would.
        Method goTo = MainActivity.class.getDeclaredMethod("goToQuedadas");
        goTo.setAccessible(true);
        goTo.invoke(main.get());
        // The meetings fragment replaces the one tagged "HOME", and that tag is how it is found.
        idleUntil("the meetings screen", () -> main.get().getSupportFragmentManager().findFragmentByTag("HOME") instanceof MeetingsFragment);
        View screen = main.get().getSupportFragmentManager().findFragmentByTag("HOME").getView();
        RecyclerView list = screen.findViewById(R.id.rv_values);
        // The pending tab shows only the future meeting.
        idleUntil("the pending meetings", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Subida al puerto", text(row(list, 0), R.id.tv_title));
        // The date text ends with a newline followed by the dd/MM/yyyy date; the part before it is
        // not checked.
        assertTrue(text(row(list, 0), R.id.tv_date).endsWith("\n" + LocalDate.now().plusDays(10).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))));
        screen.findViewById(R.id.pasadas_tv).performClick();
        // The past tab is asserted without waiting, so switching tabs redraws the list from data
        // that is already loaded.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ruta de ayer", text(row(list, 0), R.id.tv_title));
        screen.findViewById(R.id.pendientes_tv).performClick();
        // A third meeting appears on the server only; it shows up after the pull, which raises the
        // count to 2.
        meeting(hugo, "Nocturna", LocalDate.now().plusDays(3), "1", "");
        pullToRefresh(screen.findViewById(R.id.srl_values));
        idleUntil("the new meeting after a pull", () -> list.getAdapter().getItemCount() == 2);

        // As the next assertions show, row 0 is still "Subida al puerto" after the refresh.
        row(list, 0).performClick();
        MeetingDetailActivity d = (MeetingDetailActivity) launch(awaitNextStarted());
        View shown = d.getWindow().getDecorView();
        assertEquals("Subida al puerto", text(shown, R.id.input_name));
        // Sport id "2" is shown as "Senderismo".
        assertEquals("Senderismo", text(shown, R.id.input_sport));
        // One participant already: the creator counts as enrolled, which check_view_ll being
        // visible also shows.
        assertEquals("1", text(shown, R.id.input_participants));
        assertEquals(View.VISIBLE, d.findViewById(R.id.check_view_ll).getVisibility());
        String id = server.rows("meetings").stream().filter(x -> x.get("titulo").getAsString().equals("Subida al puerto")).findFirst().get().get("id").getAsString();
        // delete_rl leaves the meeting rather than deleting it: add_fl comes back and Hugo's id
        // leaves inscritos.
        d.findViewById(R.id.delete_rl).performClick();
        idleUntil("left the meeting", () -> d.findViewById(R.id.add_fl).getVisibility() == View.VISIBLE);
        assertFalse(enrolled(id, hugo));
        d.findViewById(R.id.add_fl).performClick();
        idleUntil("joined the meeting", () -> d.findViewById(R.id.check_view_ll).getVisibility() == View.VISIBLE);
        assertTrue(enrolled(id, hugo));
        d.findViewById(R.id.showTrack_fl).performClick();
        // nextStarted does not wait, so the track Intent must already be started by the click.
        Intent track = nextStarted();
        assertEquals(Intent.ACTION_VIEW, track.getAction());
        assertEquals("https://tracks.example/puerto.gpx", track.getDataString());

        // The edit icon on the row opens AddMeetingActivity prefilled with the meeting.
        row(list, 0).findViewById(R.id.iv_detail).performClick();
        Intent editing = awaitNextStarted();
        AddMeetingActivity edit = (AddMeetingActivity) launch(editing);
        assertEquals("Subida al puerto", text(edit.getWindow().getDecorView(), R.id.name_et));
        assertEquals("Senderismo", text(edit.getWindow().getDecorView(), R.id.sport_et));
        ((TextView) edit.findViewById(R.id.name_et)).setText("Subida al puerto (corta)");
        edit.findViewById(R.id.save_tv).performClick();
        idleUntil("the change stored", edit::isFinishing);
        assertEquals("Subida al puerto (corta)", server.rows("meetings").stream().filter(x -> x.get("id").getAsString().equals(id)).findFirst().get().get("titulo").getAsString());

        // The same editing Intent is launched again; in edit mode the toolbar's sos_iv icon acts
        // as the delete button.
        AddMeetingActivity again = (AddMeetingActivity) launch(editing);
        View delete = again.findViewById(R.id.toolbar).findViewById(R.id.sos_iv);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the meeting deleted", again::isFinishing);
        assertTrue(server.rows("meetings").stream().noneMatch(x -> x.get("id").getAsString().equals(id)));

        // the others deleted on another phone: a pull shows the empty list
        for (JsonObject m : server.rows("meetings"))
            call("POST", "meetings/deleteQuedada.php", "{\"quedadaId\":\"" + m.get("id").getAsString() + "\",\"userId\":\"" + hugo.getId() + "\"}");
        pullToRefresh(screen.findViewById(R.id.srl_values));
        idleUntil("no meetings after a pull", () -> list.getAdapter().getItemCount() == 0);

        // a full meeting: the server turns another user's join down, and the screen still offers it
        call("POST", "meetings/createQuedada.php", "{\"userId\":\"" + hugo.getId() + "\",\"titulo\":\"Completa\",\"fecha\":\"" + LocalDate.now().plusDays(5)
                + "\",\"horaInicio\":\"10:00\",\"horaFin\":\"12:00\",\"idDeporte\":\"1\",\"maxParticipantes\":\"1\"}");
        NewUser iva = signedIn("iva@meetings.es", "Iva");
        // The only meeting left on the server is this one, so it is item 0 of Iva's list.
        Meeting full = new Gson().fromJson(JsonParser.parseString(call("GET", "meetings/getQuedadas.php?idUser=" + iva.getId() + "&lang=es&clon=19", null)).getAsJsonArray().get(0), Meeting.class);
        MeetingDetailActivity turnedDown = launch(MeetingDetailActivity.class, new Intent().putExtra("meeting", full));
        turnedDown.findViewById(R.id.add_fl).performClick();
        // settle lets the join request and its answer finish before the screen is checked.
        NewsFeedTest.settle();
        assertEquals(View.VISIBLE, turnedDown.findViewById(R.id.add_fl).getVisibility());
        assertFalse(enrolled(full.getId(), iva));
    }

    /**
     * Focusing the field opens a TimePickerDialog; setting the time, confirming it and idling the
     * looper writes the time into the field before the caller goes on.
     */
    private static void pickTime(AddMeetingActivity add, int field, int hour, int minute) {
        add.findViewById(field).requestFocus();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's pull on the list (SwipeRefreshLayout calls its listener when the pull is released). */
    private static void pullToRefresh(SwipeRefreshLayout pull) throws Exception {
        // setRefreshing(true) only shows the spinner and calls no listener, so the private
        // mListener is read by reflection and invoked directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    /** A meeting made on the server by another phone. */
    private static void meeting(NewUser admin, String title, LocalDate day, String sport, String track) {
        // fecha is LocalDate.toString(), i.e. ISO yyyy-MM-dd; an empty track string stands for a
        // meeting without a track, and no participant limit is sent.
        JsonObject body = new JsonObject();
        body.addProperty("userId", admin.getId());
        body.addProperty("titulo", title);
        body.addProperty("fecha", day.toString());
        body.addProperty("horaInicio", "10:00");
        body.addProperty("horaFin", "12:00");
        body.addProperty("idDeporte", sport);
        body.addProperty("track_url", track);
        call("POST", "meetings/createQuedada.php", body.toString());
    }

    /**
     * The row is matched by id, and its inscritos JSON is searched for the user's id in quotes, so
     * id "1" does not match inside "12".
     */
    private static boolean enrolled(String meetingId, NewUser user) {
        return server.rows("meetings").stream().anyMatch(x -> x.get("id").getAsString().equals(meetingId)
                && x.get("inscritos").toString().contains("\"" + user.getId() + "\""));
    }
}
