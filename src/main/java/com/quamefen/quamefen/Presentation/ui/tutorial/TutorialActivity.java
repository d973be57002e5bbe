/*
 * Shows the tutorial images passed in the "images" intent extra as swipeable pages with a circle
 * indicator, plus a skip label that opens MainActivity and closes this screen.
 * setUpViewPagerPhotos builds the pager adapter and shows the skip label only on the last page.
 */
package com.quamefen.quamefen.Presentation.ui.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class TutorialActivity extends AppCompatActivity {

    private ViewPager vp_photos;
    private CirclePageIndicator cpi_photos;
    private TextView tv_skip;

    /**
     * URLs from the launching intent, one page per entry.
     */
    private List<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        vp_photos = (ViewPager) findViewById(R.id.vp_photos);
        cpi_photos = (CirclePageIndicator) findViewById(R.id.cpi_photos);

        tv_skip = (TextView) findViewById(R.id.tv_skip);

        // The extra must be a string ArrayList stored under the key "images".
        images = getIntent().getStringArrayListExtra("images");

        setUpViewPagerPhotos(images);

        tv_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToDashboard();
            }
        });
    }

    protected void setUpViewPagerPhotos(List<String> urlsPhotos) {

        // With several images the skip label starts hidden and appears on the last page; with a
        // single image it is not hidden here, and onPageSelected, which fires only on page
        // changes, does not hide it.
        if (urlsPhotos.size() > 1) tv_skip.setVisibility(View.GONE);

        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setup(urlsPhotos, position -> {
            String photoUrl = urlsPhotos.get(position);
        });

        // Detaches any adapter set before, so a repeated call replaces the pages.
        vp_photos.setAdapter(null);

        vp_photos.setAdapter(pagerAdapter);
        // The indicator needs the pager to have an adapter already, so it is bound after
        // setAdapter.
        cpi_photos.setViewPager(vp_photos);

        vp_photos.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Example with three images: positions 0 and 1 hide the label, position 2 shows
                // it.
                if (position == urlsPhotos.size() - 1) {
                    tv_skip.setVisibility(View.VISIBLE);
                } else {
                    tv_skip.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void goToDashboard() {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the tutorial from the task, so pressing back in MainActivity does not
        // return here.
        finish();
    }
}
