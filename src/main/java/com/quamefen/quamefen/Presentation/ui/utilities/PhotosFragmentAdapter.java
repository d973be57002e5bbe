/*
 * Pages one PhotoFragment per URL in urlPhotos; count stays 0 until setup supplies the list and
 * listener. getItem hands each page its URL, position and listener as fields and also as
 * arguments, so a page the fragment manager restores can rebuild from its arguments and gets the
 * listener again in instantiateItem. When a New without a placeholder comes with a route, the
 * first two photos are swapped. A page whose URL is "ruta" can put a route map into its child
 * container instead of showing the image.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.quamefen.quamefen.Domain.New;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Presentation.ui.dashboard.PlaceMapFragment;
import com.quamefen.quamefen.R;

import java.util.ArrayList;
import java.util.List;

public class PhotosFragmentAdapter extends FragmentPagerAdapter {

	private Listener listener;
	private List<String> urlPhotos = new ArrayList<>();
	private Ruta newRoute;
	private New mNew;


	public PhotosFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public PhotosFragmentAdapter(FragmentManager fm, Ruta newRoute) {
		super(fm);
		this.newRoute = newRoute;
	}

	public PhotosFragmentAdapter(FragmentManager fm,Ruta newRoute, New mNew) {
		super(fm);
		this.newRoute = newRoute;
		this.mNew = mNew;
	}

	public void setup(List<String> urlPhotos, Listener listener) {
		this.urlPhotos = urlPhotos;
		this.listener = listener;
	}

	@Override
	public PhotoFragment getItem(int position) {
		PhotoFragment fragment = new PhotoFragment();
		// Set before setup, since setup copies the route into the arguments only for the "ruta"
		// page.
		if(newRoute != null) fragment.setNewRoute(newRoute);

		if(mNew != null) {
			// With a placeholder, or with no route, pages follow list order.
			if(mNew.hasPlaceholder() || newRoute == null) {
				fragment.setNew(mNew);
				fragment.setup(urlPhotos.get(position), position, listener);
			}
			else {
				// Without a placeholder the first two photos are swapped
				int index = -1;
				// Trace for urls [a,b,c]: page 0 gets the New and shows b, page 1 shows a without
				// the New, page 2 gets the New and shows c. With one URL, page 0 falls through and
				// shows a.
				if (position == 0 && urlPhotos.size() > 1) {
					fragment.setNew(mNew);
					index = 1;
				} else if (position == 1) index = 0;

				if (index != -1)
					fragment.setup(urlPhotos.get(index), position, listener);
				else {
					fragment.setNew(mNew);
					fragment.setup(urlPhotos.get(position), position, listener);
				}
			}
		}else fragment.setup(urlPhotos.get(position), position, listener);

		return fragment;
	}

	/** A page that the fragment manager restored, instead of getItem making it, gets the listener here. */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoFragment fragment = (PhotoFragment) super.instantiateItem(container, position);
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public int getCount() {
		// Pages exist only for list entries, so position in getItem is always a valid index.
		return urlPhotos.size();
	}


	public static class PhotoFragment extends Fragment {

		private ImageView iv_photo;
		private FrameLayout fl_play;
		private int position;
		private String urlPhoto;
		private Listener listener;
		private Ruta newRoute;
		private New mNew;
		/**
		 * Set in onResume when the New lacks a placeholder, or by setNew(null); once true,
		 * onResume no longer places the map and nothing resets it.
		 */
		private boolean hasPlaceholder = false;
		private PlaceMapFragment placeMapFragment;

		@Override
		public void onResume() {
			super.onResume();

			// Hidden first and shown again below only for video URLs.
			fl_play.setVisibility(View.GONE);

			if (urlPhoto != null && !urlPhoto.isEmpty()) {
				if(urlPhoto.equals("ruta")){

					// For a New without a placeholder the image is shown instead of the map.
					if(mNew != null && !mNew.hasPlaceholder()) {
						hasPlaceholder = true;
						iv_photo.setVisibility(View.VISIBLE);
					}

					if(!hasPlaceholder && newRoute != null) {
						// The map goes in only when the New is absent or has a placeholder and a
						// route exists; the image is hidden in that case.
						placeMapFragment = PlaceMapFragment.getInstance();
						replaceFragment(R.id.map_fragment, placeMapFragment);
						placeMapFragment.setNewRouteFromNew(newRoute);
						iv_photo.setVisibility(View.GONE);
					}

				}

				else  iv_photo.setVisibility(View.VISIBLE);

				iv_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// The load runs even for "ruta", in which case the image view may be hidden.
				Glide.with(getActivity())
					.load(urlPhoto)
					.into(iv_photo);


				if (Utilities.isVideoUrl(urlPhoto)) fl_play.setVisibility(View.VISIBLE);

				// Reports the page position, not the index of the URL shown. After the swap, page
				// 0 reports 0 while showing urls[1]. The listener is read at the tap, as a restored
				// page only gets it from instantiateItem, after this runs.
				iv_photo.setOnClickListener(view -> { if (listener != null) listener.onImageClick(position); });
			}

		}

		@Nullable
		@Override
		public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.photo_fragment, container, false);
			// A page that the fragment manager restores has only its arguments.
			if (urlPhoto == null && getArguments() != null) {
				urlPhoto = getArguments().getString("urlPhoto");
				position = getArguments().getInt("position");
				newRoute = (Ruta) getArguments().getSerializable("newRoute");
				mNew = (New) getArguments().getSerializable("mNew");
			}
			iv_photo = v.findViewById(R.id.iv_photo);
			fl_play = v.findViewById(R.id.play_fl);
			fl_play.setVisibility(View.GONE);
			return v;
		}

		private void setNewRoute(Ruta newRoute) {
			this.newRoute = newRoute;
		}

		private void setNew(New mNew) {
			this.mNew = mNew;
			// getItem only passes a non-null New, so this branch is reached by no path in this
			// adapter.
			if(mNew == null) hasPlaceholder = true;
		}


		/**
		 * Must run after setNewRoute and setNew, or the route and New are missing from the
		 * arguments.
		 */
		private void setup(String urlPhoto, int position, Listener listener) {
			this.urlPhoto = urlPhoto;
			this.position = position;
			this.listener = listener;
			Bundle arguments = new Bundle();
			arguments.putString("urlPhoto", urlPhoto);
			arguments.putInt("position", position);
			// Only the route's page reads the route and the New.
			if ("ruta".equals(urlPhoto)) {
				arguments.putSerializable("newRoute", newRoute);
				arguments.putSerializable("mNew", mNew);
			}
			setArguments(arguments);
		}

		protected void replaceFragment(int containerViewId, Fragment fragment) {

			FragmentManager fm = getChildFragmentManager();
			// Clears every child back stack entry at once, so only the new map stays in the
			// container.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.replace(containerViewId, fragment, fragment.getClass().getSimpleName());
			fragmentTransaction.commit();

		}

	}

	public interface  Listener {
		void onImageClick(int position);
	}

	public interface PhotoListener extends Listener {
		void onPhotoClickListener(int position);
		/**
		 * Forwards to onPhotoClickListener, so implementers of PhotoListener need only that one
		 * method.
		 */
		default void onImageClick(int position) { onPhotoClickListener(position); }
	}

}
