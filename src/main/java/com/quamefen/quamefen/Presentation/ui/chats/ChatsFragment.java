package com.quamefen.quamefen.Presentation.ui.chats;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Domain.Chat;
import com.quamefen.quamefen.Domain.Group;
import com.quamefen.quamefen.Presentation.ui.groups.GroupsFragment;
import com.quamefen.quamefen.R;

/**
 * The user's chats. Each of the user's groups has one chat, whose id is the group's id (the chat
 * screen opens the group from it): the list of my groups, where a row opens that chat.
 */
public class ChatsFragment extends GroupsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        root.findViewById(R.id.add_group_tv).setVisibility(View.GONE);
        ((TextView) root.findViewById(R.id.empty_tv)).setText("No tienes chats: únete a un grupo para chatear");
        return root;
    }

    @Override
    protected void openGroup(Group group) {
        JsonObject buddy = new JsonObject();
        buddy.addProperty("name", group.getTitulo());
        JsonObject chatJson = new JsonObject();
        chatJson.addProperty("id", group.getId());
        chatJson.add("buddy", buddy);
        Chat chat = new Gson().fromJson(chatJson, Chat.class);

        Intent intent = new Intent(getActivity(), ChatDetailActivity.class);
        intent.putExtra("chat", chat);
        startActivity(intent);
    }
}
