package com.quamefen.quamefen.Presentation.ui.travel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quamefen.quamefen.Domain.Viaje;
import com.quamefen.quamefen.Presentation.ui.news.PublishActivity;
import com.quamefen.quamefen.Presentation.ui.poi.PointRoutesActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

/**
 * A travel ("viaje" extra): its title, its routes and its points, each list opened in
 * PointRoutesActivity, and sharing it to the wall.
 */
public class TravelActivity extends BaseActivity {

    private Toolbar toolbar;
    private Viaje viaje;
    private TextView tv_title, routes_tv, points_tv, share_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.custom_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.findViewById(R.id.location_filter_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.sos_iv).setVisibility(View.GONE);
        toolbar.findViewById(R.id.friends_filter_iv).setVisibility(View.GONE);

        viaje = (Viaje) getIntent().getSerializableExtra("viaje");

        tv_title = findViewById(R.id.tv_title);
        routes_tv = findViewById(R.id.routes_tv);
        points_tv = findViewById(R.id.points_tv);
        share_tv = findViewById(R.id.share_tv);

        if (viaje == null) {
            return;
        }
        tv_title.setText(viaje.getTitulo());

        routes_tv.setVisibility(viaje.getRutas() != null && viaje.getRutas().size() > 0 ? View.VISIBLE : View.GONE);
        routes_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPointRoutes(false);
            }
        });

        points_tv.setVisibility(viaje.getPuntos() != null && viaje.getPuntos().size() > 0 ? View.VISIBLE : View.GONE);
        points_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPointRoutes(true);
            }
        });

        share_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TravelActivity.this, PublishActivity.class);
                intent.putExtra("viaje", viaje);
                startActivity(intent);
            }
        });
    }

    /**
     * PointRoutesActivity lists the travel's points when showPois is set, else its routes.
     */
    private void openPointRoutes(boolean showPois) {
        Intent intent = new Intent(this, PointRoutesActivity.class);
        intent.putExtra("travel", viaje);
        intent.putExtra("showPois", showPois);
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
