/*
 * Shows one bike, passed in the "bike" argument, as a read-only form and as a list of its
 * components, with two tabs switching between the form and the list. The options button opens a
 * bottom sheet that hands the same bike to AddBikeFragment or AddComponentFragment through
 * addDetailFragment. Swiping a component left asks for confirmation, then sends a delete request.
 * The server reply is parsed as the new Bike, which goes to updateBike here and to every
 * MaintenanceFragment found in the activity. mBike and mAdapter are the shared state: populateBike
 * and refreshData read them, and updateBike replaces both.
 */
package com.quamefen.quamefen.Presentation.ui.maintenance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.Bike;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.ItemClickListener;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BikeFragment extends BaseFragment {

    private ImageView options_iv;
    private TextView details_tv, components_tv, empty_tv;
    private ImageView bike_iv;
    private CardView bike_cv;
    private EditText input_marca, input_modelo, input_material, input_fecha_compra, input_kms_iniciales, input_kms_recorridos, input_kms_revision, input_fecha_revision, input_fecha_ultima_revision;
    private EditText input_tipo;
    private ScrollView details_sv;
    private TagContainerLayout selected_tags_view;

    private RecyclerView values_rv;

    /**
     * The bike on screen. It is set from the arguments in onCreateView and replaced only by
     * updateBike.
     */
    private Bike mBike;

    /**
     * Null until refreshData first builds it. updateBike clears it so that the next refreshData
     * builds a new adapter over the new component list.
     */
    private ComponentsAdapter mAdapter;

    private TextView title_tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_bike, container, false);

        title_tv=root.findViewById(R.id.title_tv);
        empty_tv=root.findViewById(R.id.empty_tv);
        options_iv=root.findViewById(R.id.options_iv);
        details_sv=root.findViewById(R.id.details_sv);
        details_tv=root.findViewById(R.id.details_tv);
        selected_tags_view=root.findViewById(R.id.selected_tags_view);
        // The tag view gets a transparent background and themed tag colours before any tags are
        // set in populateBike.
        Resources res = getActivity().getResources();
        selected_tags_view.setBackgroundColor(res.getColor(R.color.transparent));
        selected_tags_view.setTagBackgroundColor(res.getColor(R.color.color_primary));
        selected_tags_view.setTagTextColor(res.getColor(R.color.color_shadow));

        bike_iv=root.findViewById(R.id.bike_iv);
        bike_cv=root.findViewById(R.id.bike_cv);
        // Selecting a tab swaps the selected and plain looks of the two buttons and shows only
        // that tab's view. The components listener below mirrors this one.
        details_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                details_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                details_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                components_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                components_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                details_sv.setVisibility(View.VISIBLE);
                values_rv.setVisibility(View.GONE);
            }
        });
        components_tv=root.findViewById(R.id.components_tv);
        components_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                components_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
                components_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

                details_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
                details_tv.setTextColor(getResources().getColor(R.color.color_button_title));

                values_rv.setVisibility(View.VISIBLE);
                details_sv.setVisibility(View.GONE);
            }
        });

        options_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomSheet();
            }
        });

        // The starting look marks Details as selected, to match details_sv being shown and
        // values_rv being hidden further down.
        details_tv.setBackground(getResources().getDrawable(R.drawable.bg_button_selected));
        details_tv.setTextColor(getResources().getColor(R.color.color_button_selected_title));

        components_tv.setBackground(getResources().getDrawable(R.drawable.bg_button));
        components_tv.setTextColor(getResources().getColor(R.color.color_button_title));


        input_marca=root.findViewById(R.id.input_marca);
        input_modelo=root.findViewById(R.id.input_modelo);
        input_material=root.findViewById(R.id.input_material);
        input_fecha_compra=root.findViewById(R.id.input_fecha_compra);
        input_kms_recorridos =root.findViewById(R.id.input_kms_recorridos);
        input_kms_revision=root.findViewById(R.id.input_kms_revision);
        input_fecha_revision=root.findViewById(R.id.input_fecha_revision);
        input_fecha_ultima_revision=root.findViewById(R.id.input_fecha_ultima_revision);
        input_tipo=root.findViewById(R.id.input_tipo);
        input_kms_iniciales=root.findViewById(R.id.input_kms_iniciales);
        values_rv=root.findViewById(R.id.values_rv);
        // The components list starts hidden; the Components tab shows it.
        values_rv.setVisibility(View.GONE);

        // The fragment needs an arguments Bundle, or this line throws. A Bundle without "bike"
        // leaves every field empty and editable.
        mBike=(Bike) getArguments().getSerializable("bike");
        if (mBike!=null){
            populateBike();

            // A bike that is passed in is only viewed here; editing it goes through the bottom
            // sheet's edit option.
            input_marca.setEnabled(false);
            input_modelo.setEnabled(false);
            input_material.setEnabled(false);
            input_fecha_compra.setEnabled(false);
            input_kms_iniciales.setEnabled(false);
            input_kms_recorridos.setEnabled(false);
            input_kms_revision.setEnabled(false);
            input_fecha_revision.setEnabled(false);
            input_fecha_ultima_revision.setEnabled(false);
            input_tipo.setEnabled(false);
        }
        return root;
    }

    /**
     * Fills the title, the form, the tags and the image from mBike. It builds the component list
     * only when the bike has a "piezas" list, even an empty one.
     */
    private void populateBike(){

        title_tv.setText(mBike.getNombre());
        if (mBike.getPiezas()!=null){
            // An empty but non-null list still hides the empty text.
            empty_tv.setVisibility(View.GONE);
            refreshData();
        }

        input_marca.setText(mBike.getMarca());
        input_modelo.setText(mBike.getModelo());
        input_material.setText(mBike.getMaterial());
        input_fecha_compra.setText(reverseDate(mBike.getFechacompra()));
        // Concatenating with an empty string gives a String, so the number is shown as text.
        input_kms_recorridos.setText(""+mBike.getAccumulatedKms());
        input_kms_iniciales.setText(mBike.getKmrecorridos());
        input_kms_revision.setText(mBike.getKmrevision());
        input_fecha_revision.setText(reverseDate(mBike.getFecharevision()));
        input_fecha_ultima_revision.setText(reverseDate(mBike.getFechaultimarevision()));
        input_tipo.setText(mBike.getObjeto());
        if (mBike.getActividades()!=null){
            selected_tags_view.setTags(mBike.getActividades());
        }


        // The image card is hidden first and shown again only for a non-empty image address, which
        // Glide then loads.
        bike_cv.setVisibility(View.GONE);
        if (mBike.getImagen()!=null && !mBike.getImagen().equals("")){
            bike_cv.setVisibility(View.VISIBLE);
            Glide.with(getActivity()).load(mBike.getImagen()).into(bike_iv);
        }
    }

    /**
     * Turns a three-part dash date around. For example, "2020-05-17" becomes "17-05-2020". Text
     * with any other number of parts, such as "2020-05", is returned unchanged.
     */
    private String reverseDate(String date){
        try {


            if(date.split("-").length==3){
                String[]split=date.split("-");
                date=split[2]+"-"+split[1]+"-"+split[0];
            }
        }catch (Exception e){

        }
        return date;
    }

    /**
     * Builds the adapter and the swipe handling only once. Later calls do nothing until updateBike
     * clears mAdapter. Before onCreateView has run there is no list to fill, so it returns at
     * once.
     */
    private void refreshData() {
        if (values_rv == null) {
            return;
        }
        if (mAdapter == null) {

            // One grid column gives a plain vertical list.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
            values_rv.setLayoutManager(layoutManager);

            mAdapter = new ComponentsAdapter(getActivity(), mBike.getPiezas(), new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    // The click position indexes mBike's current list. The component opens in
                    // AddComponentFragment with "onlyShow" set.
                    Bike.Component component=mBike.getPiezas().get(position);

                    Bundle bundle=new Bundle();
                    bundle.putSerializable("bike",mBike);
                    bundle.putSerializable("component",component);
                    bundle.putBoolean("onlyShow",true);
                    AddComponentFragment fragment=new AddComponentFragment();
                    fragment.setArguments(bundle);

                    addDetailFragment(fragment);
                }
            });

            // No drag directions, and left swipe only. A swipe never removes the row by itself; it
            // only starts the delete confirmation.
            ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
                    0,ItemTouchHelper.LEFT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // The list is not changed here. It only changes when the server reply reaches
                    // updateBike. The swiped row is given back at once, so after No or a failed
                    // delete it can be swiped again.
                    int position=viewHolder.getAdapterPosition();
                    Bike.Component component=mBike.getPiezas().get(position);
                    deleteComponent(component);
                    mAdapter.notifyItemChanged(position);
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    // swiped rows are not drawn as moving
                }
            };

            // The helper is attached to the same RecyclerView each time a new adapter is built.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
            itemTouchHelper.attachToRecyclerView(values_rv);

            values_rv.setAdapter(mAdapter);
        }
    }

    /**
     * Builds the options sheet each time it opens. Each option dismisses the sheet after pushing
     * its fragment.
     */
    private void showBottomSheet() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(getActivity());
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_bike, null);
        mBottomSheetDialog.setContentView(sheetView);

        LinearLayout bottom_sheet_details = (LinearLayout) mBottomSheetDialog.findViewById(R.id.bottom_sheet_details);
        // The Details option is hidden, so only Add component, Edit bike and Cancel can be tapped.
        bottom_sheet_details.setVisibility(View.GONE);
        LinearLayout bottom_sheet_add_component = (LinearLayout) mBottomSheetDialog.findViewById(R.id.bottom_sheet_add_component);
        LinearLayout bottom_sheet_edit_bike = (LinearLayout) mBottomSheetDialog.findViewById(R.id.bottom_sheet_edit_bike);
        LinearLayout bottom_sheet_cancel = (LinearLayout) mBottomSheetDialog.findViewById(R.id.bottom_sheet_cancel);

        bottom_sheet_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putSerializable("bike",mBike);
                bundle.putBoolean("onlyShow",true);
                AddBikeFragment fragment=new AddBikeFragment();
                fragment.setArguments(bundle);

                addDetailFragment(fragment);
                mBottomSheetDialog.dismiss();
            }
        });
        bottom_sheet_add_component.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle=new Bundle();
                bundle.putSerializable("bike",mBike);
                AddComponentFragment fragment=new AddComponentFragment();
                fragment.setArguments(bundle);

                addDetailFragment(fragment);
                mBottomSheetDialog.dismiss();
            }
        });
        // Edit mode is chosen by the "edit" flag; Add component sends the bike alone.
        bottom_sheet_edit_bike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle=new Bundle();
                bundle.putSerializable("bike",mBike);
                bundle.putBoolean("edit",true);
                AddBikeFragment fragment=new AddBikeFragment();
                fragment.setArguments(bundle);

                addDetailFragment(fragment);
                mBottomSheetDialog.dismiss();
            }
        });
        bottom_sheet_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });


        mBottomSheetDialog.show();

    }

    /**
     * Asks before deleting. No closes the dialog and nothing else happens. Yes starts the server
     * request.
     */
    private void deleteComponent(final Bike.Component component) {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(R.string.eliminar)
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeComponent(component);
                    }
                }).show();
    }

    /**
     * Sends the delete for one component of this bike, with the current user, the device language
     * and the component id. A progress indicator stays up until either callback runs.
     */
    private void removeComponent(Bike.Component component) {
        final NewUser newUser = UserService.getNewUser(getActivity());

        JsonObject params = new JsonObject();
        String lang = Locale.getDefault().getLanguage();
        try {
            params.addProperty("idmantenimiento", mBike.getId());
            params.addProperty("idusuario", newUser.getId());
            params.addProperty("lang", lang);
            params.addProperty("idcomponente", component.getId());
            params.addProperty("clon", 19);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // The request is queued, so the callbacks come later on Retrofit's callback thread, not
        // inside this method.
        Call<JsonObject> call = new RestClient().getApiService().deleteBikeComponent(params);

        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgress();
                // An answer that comes after the screen was left changes nothing.
                if (response.body() != null && isAdded()) {
                    JsonObject jsonResponse = response.body();
                    String strResponse = jsonResponse.toString();
                    // The reply body is turned back into text and read by Gson as a whole Bike,
                    // which is the bike after the delete.
                    Type listType = new TypeToken<Bike>() {}.getType();
                    Bike updatedBike = new Gson().fromJson(strResponse, listType);

                    if (updatedBike != null) {
                        updateBike(updatedBike);


                        // Any MaintenanceFragment still held by the activity's fragment manager
                        // gets the same updated bike, so its list matches this screen.
                        MainActivity activity = (MainActivity) getActivity();
                        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof MaintenanceFragment) {
                                MaintenanceFragment maintenanceFragment = (MaintenanceFragment) fragment;
                                maintenanceFragment.updateBikes(updatedBike);

                            }

                        }
                    }
                }
            }

            // On failure only the progress indicator goes away. The list and mBike stay as they
            // were.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgress();
            }
        });
    }

    /**
     * Puts a new bike on screen. The order matters: populateBike runs while the old adapter is
     * still set, so its refreshData call does nothing. Clearing mAdapter afterwards makes the next
     * refreshData build a new adapter, even when "piezas" is null.
     */
    public void updateBike(Bike bike){

        mBike=bike;
        populateBike();
        mAdapter=null;
        refreshData();

        // Hides the empty text only for a non-empty list. Nothing here shows it again.
        if (mBike.getPiezas()!=null && mBike.getPiezas().size()>0){
            empty_tv.setVisibility(View.GONE);
        }
        if (mBike.getActividades()!=null){
            selected_tags_view.setTags(mBike.getActividades());
        }
    }

}
