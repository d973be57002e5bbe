/*
 * Two scenarios drive the groups screens against the server. In the first, Ana makes a public
 * group with her friend Bea and a photo, finds it in My groups, opens its detail as admin, and
 * edits it into a private group without Bea; each step is checked in the server's groups row. In
 * the second, Carla creates three groups through the server, and Dani searches them, joins and
 * leaves the public one, and asks to join the private one. Carla, switched in as the app's user,
 * then accepts that request from the group's detail. The helpers at the end open drawer entries,
 * bind rows, read dialog text, answer a gallery request with a photo, and build server groups;
 * several are public.
 */
package com.quamefen.quamefen.Presentation.ui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.DrawerItem;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.chats.ChatDetailActivity;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** My groups, finding and joining a group, creating and editing one, the group's detail. */
public class GroupsTest extends AppTest {

    @Test
    public void createAGroupSeeItInMyGroupsAndEditIt() throws Exception {
        NewUser bea = signedIn("bea@groups.es", "Bea");
        NewUser ana = signedIn("ana@groups.es", "Ana");
        // Ana asks to follow Bea and Bea accepts, so Bea appears among Ana's friends when members
        // are chosen.
        befriend(ana, bea);
        // Built with a controller rather than launch, so the main screen can be paused and resumed
        // later to reload My groups.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GroupsFragment groups = (GroupsFragment) openDrawerEntry(main.get(), 7);
        idleUntil("my groups, none yet", () -> groups.getView().findViewById(R.id.empty_tv).getVisibility() == View.VISIBLE);

        groups.getView().findViewById(R.id.add_group_tv).performClick();
        AddGroupActivity add = (AddGroupActivity) launch(awaitNextStarted());
        RecyclerView friends = add.findViewById(R.id.rv_values_2);
        idleUntil("my friends to choose", () -> friends.getAdapter() != null);
        // Switches to the create form; pressing create with no name must be refused with the
        // toast.
        add.findViewById(R.id.create_tv).performClick();
        add.findViewById(R.id.create_group_tv).performClick();
        idleUntil("the server's message", () -> "El grupo necesita un nombre".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) add.findViewById(R.id.name_et)).setText("Ruta del domingo");
        ((TextView) add.findViewById(R.id.description_et)).setText("Salidas en grupo");
        ((Switch) add.findViewById(R.id.public_switch)).setChecked(true);
        // Bea is the only friend offered, so row 0 selects her.
        row(friends, 0).performClick();
        pickPhoto(add, add.findViewById(R.id.create_ll).findViewById(R.id.iv_group));
        add.findViewById(R.id.create_group_tv).performClick();
        idleUntil("the group stored", add::isFinishing);
        JsonObject g = server.rows("groups").stream().filter(x -> x.get("titulo").getAsString().equals("Ruta del domingo")).findFirst().get();
        assertEquals("Salidas en grupo", g.get("descripcion").getAsString());
        // The public switch was on, so the group is stored with privado 0.
        assertEquals("0", g.get("privado").getAsString());
        // The members are the creator Ana followed by the chosen Bea.
        assertEquals("[\"" + ana.getId() + "\",\"" + bea.getId() + "\"]", g.get("miembros").toString());
        // The image field is a URL; the part after uploads/ names the stored file, which must hold
        // data.
        assertTrue(server.upload(g.get("imagen").getAsString().replaceAll(".*/uploads/", "")).length > 0);

        // Pausing and resuming the main screen makes the groups fragment load again, now with one
        // group.
        main.pause().resume();
        RecyclerView list = groups.getView().findViewById(R.id.rv_values);
        idleUntil("the new group in my groups", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        View row = row(list, 0);
        assertEquals("Ruta del domingo", text(row, R.id.tv_title));
        assertEquals(View.GONE, row.findViewById(R.id.iv_private).getVisibility());
        row.performClick();
        // Built through a controller so the detail can be resumed after the edit.
        ActivityController<GroupDetailActivity> detail = Robolectric.buildActivity(GroupDetailActivity.class, awaitNextStarted()).setup();
        GroupDetailActivity d = detail.get();
        assertEquals("Ruta del domingo", text(d.getWindow().getDecorView(), R.id.tv_title));
        idleUntil("both members", () -> ((RecyclerView) d.findViewById(R.id.rv_members)).getAdapter().getItemCount() == 2);
        // As the group's admin, Ana gets the edit button and no subscribe button.
        assertEquals(View.VISIBLE, d.findViewById(R.id.edit_tv).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.subscribe_tv).getVisibility());
        d.findViewById(R.id.chat_tv).performClick();
        Intent chat = awaitNextStarted();
        assertEquals(ChatDetailActivity.class.getName(), chat.getComponent().getClassName());
        // The chat started from the group carries a Chat whose id is the group's id.
        assertEquals(g.get("id").getAsString(), ((Chat) chat.getSerializableExtra("chat")).getId());

        d.findViewById(R.id.edit_tv).performClick();
        EditGroupActivity edit = (EditGroupActivity) launch(awaitNextStarted());
        assertEquals("Ruta del domingo", text(edit.getWindow().getDecorView(), R.id.name_et));
        assertTrue(((Switch) edit.findViewById(R.id.public_switch)).isChecked());
        RecyclerView choose = edit.findViewById(R.id.rv_values);
        idleUntil("my friends to choose", () -> choose.getAdapter() != null);
        ((TextView) edit.findViewById(R.id.name_et)).setText("Ruta del sábado");
        ((Switch) edit.findViewById(R.id.public_switch)).setChecked(false);
        // Tapping Bea's row again unselects her, leaving Ana as the only member.
        row(choose, 0).performClick();
        edit.findViewById(R.id.create_group_tv).performClick();
        idleUntil("the change stored", edit::isFinishing);
        // These assertions read g, the row fetched before the edit, and expect the edited values.
        assertEquals("Ruta del sábado", g.get("titulo").getAsString());
        // Turning the public switch off stores privado 1.
        assertEquals("1", g.get("privado").getAsString());
        assertEquals("[\"" + ana.getId() + "\"]", g.get("miembros").toString());
        // Resuming the detail loads the group again, and the reloadGroups preference must be set
        // by then.
        detail.pause().resume();
        idleUntil("the group shown as changed", () -> text(d.getWindow().getDecorView(), R.id.tv_title).equals("Ruta del sábado"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(d).getBoolean("reloadGroups", false));
    }

    @Test
    public void findGroupsJoinALeaveAAndAskToJoinAPrivateOne() throws Exception {
        NewUser carla = signedIn("carla@groups.es", "Carla");
        // Neither call passes extra members; the two ids are kept to check membership later.
        String open = group(carla, "Montaña abierta", false), closed = group(carla, "Montaña cerrada", true);
        group(carla, "Playa", false);
        NewUser dani = signedIn("dani@groups.es", "Dani");
        AddGroupActivity add = launch(AddGroupActivity.class, new Intent());
        RecyclerView found = add.findViewById(R.id.rv_values);
        // Waits for Carla's three groups; the check only needs the list to hold at least three.
        idleUntil("the groups to find", () -> found.getAdapter() != null && found.getAdapter().getItemCount() >= 3);
        SearchView search = add.findViewById(R.id.search_view);
        search.setQuery("m", false);
        // With a single letter the list still holds at least three groups.
        assertTrue(found.getAdapter().getItemCount() >= 3);
        // Upper case still matches both Montaña groups, so the search ignores case, and Playa
        // drops out.
        search.setQuery("MONTAÑA", false);
        assertEquals(2, found.getAdapter().getItemCount());
        // Row 1 is the closed group, marked with the private icon.
        assertEquals(View.VISIBLE, row(found, 1).findViewById(R.id.iv_private).getVisibility());

        row(found, 0).performClick();
        Intent opened = awaitNextStarted();
        // Opened from the search, the detail is told to offer the subscribe button.
        assertTrue(opened.getBooleanExtra("showSubscribeButton", false));
        GroupDetailActivity d = (GroupDetailActivity) launch(opened);
        assertEquals(View.VISIBLE, d.findViewById(R.id.subscribe_tv).getVisibility());
        d.findViewById(R.id.subscribe_tv).performClick();
        // Joining shows the exit button, which is what the wait watches for.
        idleUntil("joined", () -> d.findViewById(R.id.exit_tv).getVisibility() == View.VISIBLE);
        assertTrue(member(open, dani));
        assertEquals(View.GONE, d.findViewById(R.id.subscribe_tv).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.chat_tv).getVisibility());
        d.findViewById(R.id.exit_tv).performClick();
        // Confirms leaving; the detail then closes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("left", d::isFinishing);
        assertFalse(member(open, dani));

        row(found, 1).performClick();
        // For the private group, a confirmation is asked before the join request is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the request sent", () -> alertText().startsWith("Solicitud enviada"));
        assertTrue(server.rows("groupRequests").stream().anyMatch(q -> q.get("idusuario").getAsString().equals(dani.getId())));
        // The request alone does not make Dani a member.
        assertFalse(member(closed, dani));

        // Switches the app's user to Carla, so the detail opens as the group's admin with its
        // pending requests.
        UserService.setNewUser(RuntimeEnvironment.getApplication(), carla);
        GroupDetailActivity admin = launch(GroupDetailActivity.class, new Intent().putExtra("group",
                new Gson().fromJson(call("GET", "groups/getGroup.php?idUser=" + carla.getId() + "&idGroup=" + closed, null), com.quamefen.quamefen.Domain.Group.class)));
        RecyclerView requests = admin.findViewById(R.id.rv_requests);
        // The requests list is shown only while it has entries; Dani's request is the one entry.
        idleUntil("Dani's request", () -> requests.getVisibility() == View.VISIBLE && requests.getAdapter().getItemCount() == 1);
        assertEquals("Dani Test", text(row(requests, 0), R.id.tv_name));
        row(requests, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting empties the requests, so the list is hidden again.
        idleUntil("the request answered", () -> requests.getVisibility() == View.GONE);
        assertTrue(member(closed, dani));
        idleUntil("Dani among the members", () -> ((RecyclerView) admin.findViewById(R.id.rv_members)).getAdapter().getItemCount() == 2);
    }

    // ---- the host's part and small helpers ----

    /** Taps the drawer entry with this id and returns the screen it shows. */
    public static androidx.fragment.app.Fragment openDrawerEntry(MainActivity main, int id) {
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getId() == id) drawer.getAdapter().getView(i, null, drawer).performClick();
        androidx.fragment.app.Fragment[] shown = new androidx.fragment.app.Fragment[1];
        // The one-element array lets the lambda keep the fragment it found; the wait also needs
        // the fragment's view, which exists only once the fragment has been created.
        idleUntil("the screen of drawer entry " + id, () -> (shown[0] = main.getSupportFragmentManager().findFragmentByTag("HOME")) != null && shown[0].getView() != null);
        return shown[0];
    }

    /** The row view a RecyclerView shows at a position, bound by its adapter. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creates and binds a fresh holder instead of reading the list's children, so any position
        // works without layout. The returned view is not attached to the list, but clicks still
        // run the listeners the adapter bound.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog (the app shows both framework and AppCompat alerts). */
    public static String alertText() {
        Dialog alert = ShadowDialog.getLatestDialog();
        TextView message = alert == null ? null : alert.findViewById(android.R.id.message);
        // Returns an empty string rather than null when there is no dialog or no message, so
        // callers can use startsWith directly.
        return message == null ? "" : message.getText().toString();
    }

    /** Taps the image, chooses the gallery and picks a JPEG, as the user would. */
    public static void pickPhoto(Activity screen, View image) throws Exception {
        // Grants storage permission up front so the app does not ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        image.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        receivePhoto(screen);
    }

    /** The gallery the screen opened answers with a JPEG; its path. */
    public static String receivePhoto(Activity screen) throws Exception {
        // Idling first lets the click's startActivityForResult be recorded before the starts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker;
        do picker = shadowOf(screen).getNextStartedActivityForResult().intent; // (earlier screens' starts come first)
        while (!Intent.ACTION_GET_CONTENT.equals(picker.getAction()));
        // Writes four fixed bytes to a temporary .jpg file and returns its path as the picked
        // image.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // Delivers RESULT_OK with the file's Uri to the screen, as the answer to that exact
        // request.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return photo.getPath();
    }

    /**
     * a asks to follow b, then b accepts with a under xamistadsolicitud, the same two calls
     * FollowersTest.follow makes.
     */
    private static void befriend(NewUser a, NewUser b) {
        call("POST", "followers/requestFollower.php", "{\"userId\":\"" + a.getId() + "\",\"partnerId\":\"" + b.getId() + "\"}");
        call("POST", "followers/responseFollower.php", "{\"xamistadsolicitud\":\"" + a.getId() + "\",\"userId\":\"" + b.getId() + "\",\"accept\":true}");
    }

    /** A group made on the server by another phone; its id. */
    public static String group(NewUser admin, String title, boolean closed, NewUser... members) {
        JsonArray users = new JsonArray();
        // Each member becomes an object holding only an id.
        for (NewUser m : members) users.add(JsonParser.parseString("{\"id\":\"" + m.getId() + "\"}"));
        JsonObject body = new JsonObject();
        body.addProperty("userId", admin.getId());
        body.addProperty("titulo", title);
        // privado is sent as the text true or false.
        body.addProperty("privado", String.valueOf(closed));
        // users is sent as a string holding the JSON array, not as a nested array.
        body.addProperty("users", users.toString());
        // The create answer is a JSON object whose id is returned.
        return JsonParser.parseString(call("POST", "groups/createGroup.php", body.toString())).getAsJsonObject().get("id").getAsString();
    }

    private static boolean member(String groupId, NewUser user) {
        return server.rows("groups").stream().anyMatch(x -> x.get("id").getAsString().equals(groupId)
                && x.get("miembros").toString().contains("\"" + user.getId() + "\""));
    }
}
