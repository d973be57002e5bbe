/*
 * Lists a place's comments and lets the user post a new one with a rating from 1 to 6.
 * onCreateView reads the serialized Punto from the "poi" argument and passes its comment list to
 * refreshComments, which builds the RecyclerView adapter only while mAdapter is null. The floating
 * button opens a dialog whose rating icons, wired by handleScore, write into the shared score
 * field. The dialog's send action packs title, body, score and user id into a JSON body and posts
 * it. On a successful reply, the comment list from the response replaces the Punto's list,
 * mAdapter is cleared so the list is rebuilt, and the host PoiActivity updates its count and
 * ratings.
 */
package com.quamefen.quamefen.Presentation.ui.poi;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.NewComment;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Punto;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseApp;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Place whose comments are shown; it is read from the "poi" argument and takes the server's
     * list after a post. When it is null, a posted comment is tagged as a route with an empty
     * place id and clon.
     */
    Punto punto;
    RecyclerView rv_values;
    TextView tv_no_comments;
    private FloatingActionButton add_comment_fb;
    /**
     * Rating picked in the open dialog. It is reset to 0 each time the dialog opens, then set from
     * 1 to 6 by the tapped icon. It is sent as text, so "0" goes out when no icon was tapped.
     */
    private int score;
    private Toolbar toolbar;

    private String mParam1;
    private String mParam2;
    /**
     * Built once by refreshComments; later calls do nothing while it is non-null, so it must be
     * set to null before a new list can be shown.
     */
    CommentAdapter mAdapter;


    public static PoiMapFragment newInstance(String param1, String param2) {
        PoiMapFragment fragment = new PoiMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public CommentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional here, unlike in onCreateView, which reads them without a null
        // check.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comment, container, false);


        rv_values = v.findViewById(R.id.rv_values);
        tv_no_comments = v.findViewById(R.id.tv_no_comments);

        add_comment_fb = v.findViewById(R.id.add_comment_fb);
        add_comment_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialogSendComment();
            }
        });

        // Requires arguments to be set, since a null bundle throws here. A missing "poi" entry
        // gives null, and an entry that is not a Punto throws ClassCastException.
        punto = (Punto) getArguments().getSerializable("poi");
        if (punto != null && punto.getComentarios() != null) {
            refreshComments(punto.getComentarios());
            // The empty-list text is shown only for an empty list; when the Punto or its list is
            // null, the text keeps the visibility set in the layout.
            tv_no_comments.setVisibility(punto.getComentarios().size() > 0 ? View.GONE : View.VISIBLE);
        }
        return v;
    }


    private void openDialogSendComment() {
        // Reset so that a rating from an earlier dialog is not carried over into this one.
        score = 0;
        ViewGroup vg_view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.send_message_dialog, null);
        // Wires the six rating icons inside this dialog's own view to the score field.
        handleScore(vg_view);
        int colorAccent;
        colorAccent = BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.grey);
        Context ctw = new ContextThemeWrapper(getActivity(), R.style.myDialogtheme);
        // autoDismiss(false) keeps the dialog open when send is pressed, until dismiss is called
        // explicitly at the end of the handler.
        MaterialDialog md = new MaterialDialog.Builder(ctw)
                .backgroundColorRes(R.color.white)
                .titleColor(colorAccent).contentColorRes(R.color.grey).widgetColor(colorAccent).title(R.string.send_comment)
                .customView(vg_view, true).autoDismiss(false).positiveText(R.string.send)
                .onPositive((dialog1, which) -> {
                    String subject = ((EditText) vg_view.findViewById(R.id.et_title)).getText().toString();
                    String comment = ((EditText) vg_view.findViewById(R.id.et_body)).getText().toString();
                    NewUser u = UserService.getNewUser(getActivity());
                    // id_user stays null when no user is stored or the user has no id; Gson's
                    // addProperty then writes a JSON null for idUser.
                    String id_user = u != null && u.getId() != null ? u.getId() : null;
                    // With no Punto, the comment is sent as a route comment with an empty place_id
                    // and clon.
                    String type = punto == null ? "route" : "poi";
                    String id_place = punto != null ? punto.getId() : "";
                    String clon = punto != null ? punto.getClon() : "";
                    NewComment nc = new NewComment();
                    nc.setTitulo(subject);
                    nc.setComentario(comment);
                    // The score goes out as a string, so tapping the third icon sends "3".
                    nc.setValoracion(score + "");
                    nc.setIdusuario(id_user);
                    // The comment object is nested under "comment" in the outer body, which also
                    // repeats the user id and adds language, place id, type and clon.
                    JsonElement je = new Gson().toJsonTree(nc);
                    JsonObject jo = new JsonObject();
                    // Language code of the device's default locale, such as "en".
                    String language = Locale.getDefault().getLanguage();
                    try {
                        jo.addProperty("idUser", id_user);
                        jo.add("comment", je);
                        jo.addProperty("lang", language);
                        jo.addProperty("place_id", id_place);
                        jo.addProperty("typePlace", type);
                        jo.addProperty("clon", clon);
                    } catch (JsonIOException e) {
                        e.printStackTrace();
                    }

                    Call<JsonObject> call = new RestClient().getApiService().addComment(jo);
                    call.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Retrofit gives a null body for non-2xx replies as well as for an
                            // empty one, so both show the generic server error.
                            JsonObject jo = response.body();
                            if (jo == null) {
                                showError(getString(R.string.server_error));
                            } else {
                                if (JsonUtils.getBoolean(jo, "status", false)) {
                                    if (punto != null) {
                                        // The reply carries the updated comment list, which
                                        // replaces the Punto's own list. Nulling mAdapter makes
                                        // refreshComments build a fresh adapter over that list.
                                        punto.setComentarios(CommentUtils.handleComments(jo));
                                        mAdapter = null;
                                        refreshComments(punto.getComentarios());
                                        // The host must be a PoiActivity: the casts that follow
                                        // update its comment count and ratings, and they throw for
                                        // any other host.
                                        tv_no_comments.setVisibility(punto.getComentarios().size() > 0 ? View.GONE : View.VISIBLE);
                                        ((PoiActivity) getActivity()).setCommentsCount(punto.getComentarios().size());
                                        ((PoiActivity) getActivity()).refreshRatios(punto);
                                    }
                                } else {
                                    // Shows the reply's message text, with the generic server
                                    // error passed as the default.
                                    showError(JsonUtils.getString(jo, "message", getString(R.string.server_error)));
                                }
                            }


                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            hideProgress();
                            showError(getString(R.string.server_error));
                        }
                    });
                    // The dialog closes right after the request is queued, without waiting for the
                    // reply; results arrive through the callback above.
                    dialog1.dismiss();
                }).show();
    }

    final void refreshComments(ArrayList<NewComment> comentarios) {
        // Returns without building anything until onCreateView has found the list view.
        if(rv_values == null){
            return;
        }
        // The adapter is built while none exists; a new list from the server comes with mAdapter
        // set to null first.
        if (mAdapter == null) {
            // A grid with one column, which lays the comments out as a vertical list.
            GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 1);
            rv_values.setLayoutManager(linearLayoutManager);
            mAdapter = new CommentAdapter(getActivity(), comentarios, new ItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {


                }

            });
            // Set CustomAdapter as the adapter for RecyclerView.
            rv_values.setHasFixedSize(true);
            rv_values.setAdapter(mAdapter);
        }
    }


    /**
     * Turns the six icons into a rating bar. Tapping icon n (counting from 0) sets score to n + 1,
     * tints icons 0 to n with color_text_over_bg and greys the rest. For example, tapping
     * iv_score_2 sets score to 3, tints the first three icons and greys the last three. The
     * lambdas write the fragment's score field, so the last tap before sending is the one that
     * counts.
     */
    private void handleScore(ViewGroup vg_view) {
        ImageView iv_score_0 = (ImageView) vg_view.findViewById(R.id.iv_score_0);
        ImageView iv_score_1 = (ImageView) vg_view.findViewById(R.id.iv_score_1);
        ImageView iv_score_2 = (ImageView) vg_view.findViewById(R.id.iv_score_2);
        ImageView iv_score_3 = (ImageView) vg_view.findViewById(R.id.iv_score_3);
        ImageView iv_score_4 = (ImageView) vg_view.findViewById(R.id.iv_score_4);
        ImageView iv_score_5 = (ImageView) vg_view.findViewById(R.id.iv_score_5);
        iv_score_0.setOnClickListener(v -> {
            score = 1;
            tintOrange(iv_score_0);
            tintGray(iv_score_1);
            tintGray(iv_score_2);
            tintGray(iv_score_3);
            tintGray(iv_score_4);
            tintGray(iv_score_5);
        });
        iv_score_1.setOnClickListener(v -> {
            score = 2;
            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintGray(iv_score_2);
            tintGray(iv_score_3);
            tintGray(iv_score_4);
            tintGray(iv_score_5);
        });
        iv_score_2.setOnClickListener(v -> {
            score = 3;
            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintOrange(iv_score_2);
            tintGray(iv_score_3);
            tintGray(iv_score_4);
            tintGray(iv_score_5);
        });
        iv_score_3.setOnClickListener(v -> {
            score = 4;
            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintOrange(iv_score_2);
            tintOrange(iv_score_3);
            tintGray(iv_score_4);
            tintGray(iv_score_5);
        });
        iv_score_4.setOnClickListener(v -> {
            score = 5;
            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintOrange(iv_score_2);
            tintOrange(iv_score_3);
            tintOrange(iv_score_4);
            tintGray(iv_score_5);
        });
        iv_score_5.setOnClickListener(v -> {
            // The last icon gives the top rating of 6.
            score = 6;
            tintOrange(iv_score_0);
            tintOrange(iv_score_1);
            tintOrange(iv_score_2);
            tintOrange(iv_score_3);
            tintOrange(iv_score_4);
            tintOrange(iv_score_5);
        });
    }

    private void tintOrange(ImageView iv) {
        // SRC_ATOP keeps the icon's shape and paints its visible pixels in the color. tintGray
        // sets a filter of the same kind, so each later tap overwrites the earlier one.
        iv.setColorFilter(getResources().getColor(R.color.color_text_over_bg), PorterDuff.Mode.SRC_ATOP);
    }

    private void tintGray(ImageView iv) {
        iv.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
    }


}
