/*
 * Checks a group chat from the signed-in member's side. A group is built with GroupsTest helpers
 * and 25 messages are posted as the other member. The chat is then opened from the drawer's chats
 * entry. It checks that the newest 20 messages load first and that scrolling pulls in the other 5.
 * A blank message must not be stored, while a real one shows first, is stored newest first and is
 * pushed to the other member. A background image can be set and cleared from the action bar, the
 * title opens the group's detail, and a server refusal shows as a toast.
 */
package com.quamefen.quamefen.Presentation.ui.chats;

import static com.quamefen.quamefen.Presentation.ui.groups.GroupsTest.row;
import static com.quamefen.quamefen.Presentation.ui.groups.GroupsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.quamefen.quamefen.AppTest;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.groups.GroupDetailActivity;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsTest;
import com.quamefen.quamefen.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My chats and a group's chat: read, page, send, background image, the group from its title. */
public class ChatTest extends AppTest {

    @Test
    public void readPageAndSendGroupMessages() throws Exception {
        NewUser fer = signedIn("fer@chat.es", "Fer");
        NewUser eva = signedIn("eva@chat.es", "Eva");
        // The returned value is the group's chat id, which both the message calls and the Group
        // extra use.
        String chat = GroupsTest.group(fer, "Grupeta", false, eva);
        // Twenty-five messages are one full page of 20 plus 5, so a second page must load.
        for (int i = 1; i <= 25; i++) say(fer, chat, "mensaje " + i);
        // The session is the account signed in last, so the messages here come from the other
        // member.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer id 8 is the chats entry, the same id the main shell test maps to ChatsFragment.
        ChatsFragment chats = (ChatsFragment) GroupsTest.openDrawerEntry(main, 8);
        RecyclerView list = chats.getView().findViewById(R.id.rv_values);
        idleUntil("my chats", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Grupeta", text(row(list, 0), R.id.tv_title));
        row(list, 0).performClick();
        ChatDetailActivity c = (ChatDetailActivity) launch(awaitNextStarted());

        RecyclerView messages = c.findViewById(R.id.rv_values);
        // The newest message comes first, so position 0 holds the last one sent.
        idleUntil("the newest page", () -> messages.getAdapter().getItemCount() == 20);
        assertEquals("mensaje 25", text(row(messages, 0), R.id.tv_text));
        assertEquals("Fer Test", text(row(messages, 0), R.id.tv_author));
        messages.scrollToPosition(19);
        // Scrolling to row 19, the end of the first page, loads the older 5, and the oldest ends
        // up at position 24.
        idleUntil("the older page", () -> messages.getAdapter().getItemCount() == 25);
        assertEquals("mensaje 1", text(row(messages, 24), R.id.tv_text));

        EditText field = c.findViewById(R.id.et_message);
        View send = c.findViewById(R.id.bt_send_message);
        // A single space is sent first: the server's list below shows the real message right after
        // mensaje 25, so nothing blank was stored.
        field.setText(" ");
        send.performClick();
        field.setText("Salimos a las 9");
        send.performClick();
        idleUntil("my message", () -> text(row(messages, 0), R.id.tv_text).equals("Salimos a las 9"));
        // The author line is hidden on the user's own messages.
        assertEquals(View.GONE, row(messages, 0).findViewById(R.id.tv_author).getVisibility());
        // Read back from the server as the other member: newest first, with the new message before
        // mensaje 25.
        JsonArray read = JsonParser.parseString(call("GET", "chats/getMessages?userId=" + fer.getId() + "&chatId=" + chat, null)).getAsJsonArray();
        assertEquals("Salimos a las 9", read.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("mensaje 25", read.get(1).getAsJsonObject().get("text").getAsString());
        idleUntil("the push to the others", () -> server.rows("pushes").size() == 1);
        // The push goes only to the other member, not to the sender.
        assertEquals("[\"" + fer.getId() + "\"]", server.rows("pushes").get(0).get("to").toString());

        View settings = c.getSupportActionBar().getCustomView().findViewById(R.id.settings_iv);
        // Storage read access is granted so the picker can start without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        settings.performClick();
        // The positive answer picks an image, which receivePhoto supplies. The chosen photo is
        // stored as the chat background and shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String photo = GroupsTest.receivePhoto(c);
        assertEquals(View.VISIBLE, c.findViewById(R.id.background_iv).getVisibility());
        assertEquals(photo, UserService.getChatBg(c));
        settings.performClick();
        // The negative answer removes the background and clears the stored value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, c.findViewById(R.id.background_iv).getVisibility());
        assertNull(UserService.getChatBg(c));

        c.getSupportActionBar().getCustomView().findViewById(R.id.actionbarTitle).performClick();
        Intent group = awaitNextStarted();
        assertEquals(GroupDetailActivity.class.getName(), group.getComponent().getClassName());
        // The started intent carries the whole Group as a serializable extra, whose id is this
        // chat's id.
        assertEquals(chat, ((Group) group.getSerializableExtra("group")).getId());

        // Eva leaves the group on another phone: the server's refusal shows.
        call("POST", "groups/exitGroup.php", "{\"userId\":\"" + eva.getId() + "\",\"groupId\":\"" + chat + "\"}");
        // The chat activity is still open, so its field and button are reused. The server's
        // refusal text must appear as a toast.
        field.setText("¿Seguís ahí?");
        send.performClick();
        idleUntil("the server's message", () -> "No perteneces a este grupo".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void say(NewUser who, String chat, String text) {
        // The JSON is built by concatenation, so text must not contain quotes or backslashes.
        call("POST", "chat2/sendGroupMessage.php", "{\"userId\":\"" + who.getId() + "\",\"chatId\":\"" + chat + "\",\"text\":\"" + text + "\"}");
    }
}
