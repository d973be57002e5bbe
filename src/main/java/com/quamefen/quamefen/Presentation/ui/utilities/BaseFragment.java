/*
 * Gives fragments shared UI helpers: alerts, one flip loader that is built lazily and reused, a
 * toast with the "message" field of an error body, score colors, and detail fragments added over
 * the activity's host container. showProgress and dismissProgress share the cached loader in fpd,
 * so they can be called repeatedly in any order. Detail fragments go on the back stack and, when
 * the host is MainActivity, hide its bottom navigation. white stays 0 unless a subclass assigns
 * it.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.webview.WebViewFragment;
import com.quamefen.quamefen.R;
import com.taishi.flipprogressdialog.FlipProgressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {

	/**
	 * Built on the first showProgress and kept for the fragment's lifetime; dismissProgress does
	 * nothing while it is null.
	 */
	private FlipProgressDialog fpd;
	private ProgressDialog progressDialog;

	/**
	 * Read by colorScoreUnselected; BaseFragment_ fills it in onCreate.
	 */
	protected int white;

	/**
	 * getResources() needs the fragment to be attached; the Ok button only closes the dialog.
	 */
	public void showAlert(String message) {
		new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(message)
				.setPositiveButton("Ok", null)
				.show();
	}

	/**
	 * Shows the shared loader only if it is not already showing: show() gives the loader its
	 * fragment manager at once, and removing it takes it away. Any exception from showing it,
	 * including a null activity, is swallowed, so the call then does nothing.
	 */
	public void showProgress() {
		fpd = getFlipProgressDialog();
		try {
			if (fpd.getFragmentManager() == null)
				fpd.show(getActivity().getFragmentManager(), "");
		} catch (Exception ex) {}
	}

	/**
	 * Builds the loader once and caches it in fpd. The background color is applied only if an
	 * activity exists at that first build, and the cached loader keeps that choice afterwards.
	 */
	private FlipProgressDialog getFlipProgressDialog() {
		if (fpd != null) return fpd;

		List<Integer> itemList = new ArrayList<>();
		// A single image, so the loader flips one logo.
		itemList.add(R.drawable.logo_loading);

		fpd = new FlipProgressDialog();
		fpd.setImageList(itemList); // images will be displayed in this order.
		fpd.setCanceledOnTouchOutside(true);
		fpd.setDimAmount(0.5f);
		if (getActivity() != null) fpd.setBackgroundColor(getActivity().getResources().getColor(R.color.color_bg));
		fpd.setBackgroundAlpha(1f);
		fpd.setBorderStroke(0);
		fpd.setBorderColor(Color.WHITE);
		fpd.setCornerRadius(16);
		fpd.setImageSize(200);
		fpd.setImageMargin(10);
		// Together with duration and angles: rotates about the Y axis from 0 to 180 degrees over
		// 1200 ms, fading from alpha 0 to 1.
		fpd.setOrientation("rotationY");
		fpd.setDuration(1200);
		fpd.setStartAngle(0f);
		fpd.setEndAngle(180f);
		fpd.setMinAlpha(0f);
		fpd.setMaxAlpha(1f);

		return fpd;
	}

	public void dismissProgress() {
		// Nothing to dismiss before the first show; failures while dismissing, for example when it
		// is not showing, are swallowed.
		if (fpd == null) return;

		try {
			fpd.dismiss();
		} catch (Exception ex) {}
	}

	public void showError(String message) { showAlert(message); }

	public void hideProgress() { dismissProgress(); }

	public void parseErrorMessage(ResponseBody errorBody) {
		try {
			// OkHttp's string() reads and consumes the whole body. A body that is not JSON, or
			// lacks a string "message", ends in JSONException and shows no toast.
			String errorBodyJson = errorBody.string();
			JSONObject obj = new JSONObject(errorBodyJson);
			String errorMessage = obj.getString("message");
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected int colorScoreUnselected() {
		return white;
	}

	protected int colorScoreSelected() {
		// Resolved through BaseApp.getColor from the colorPrimary theme attribute and the
		// colorPrimaryDefault resource.
		return BaseApp.getColor(getContext(), R.attr.colorPrimary, R.color.colorPrimaryDefault);
	}

	public void addDetailFragment(Fragment fragment) {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// add rather than replace keeps the current fragment underneath, so Back pops only the
		// detail.
		ft.add(R.id.host_fragment, fragment);
		ft.addToBackStack(null);
		ft.commit();

		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showBottomNavView(false);
			((MainActivity) getActivity()).tintToolbar();
		}
	}
	public void addWebviewDetailFragment(String url) {
		Bundle bundle = new Bundle();
		// Key "1" carries the ordinal of TypePlace.poi, and "url" the page to load.
		bundle.putInt("1", TypePlace.poi.ordinal());
		bundle.putString("url", url);
		WebViewFragment pdf = new WebViewFragment();
		pdf.setArguments(bundle);

		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.add(R.id.host_fragment, pdf);
		ft.addToBackStack(null);
		ft.commit();

		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).showBottomNavView(false);
			((MainActivity) getActivity()).tintToolbar();
		}
	}

	public void startBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Throws ActivityNotFoundException if no installed app handles the URL.
        startActivity(intent);
	}
}
