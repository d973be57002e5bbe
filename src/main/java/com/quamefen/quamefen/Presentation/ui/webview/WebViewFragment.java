package com.quamefen.quamefen.Presentation.ui.webview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Data.RestClient;
import com.quamefen.quamefen.Data.UserService;
import com.quamefen.quamefen.Domain.GarminResponse;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Poi;
import com.quamefen.quamefen.Presentation.ui.MainActivity;
import com.quamefen.quamefen.Presentation.ui.dashboard.StravaFragment;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.Presentation.ui.utilities.BaseFragment;
import com.quamefen.quamefen.R;

import java.lang.reflect.Type;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebViewFragment extends BaseFragment {

    public static final String ARG_TYPE_PLACE = "1";

    /**
     * Kept apart from url so the whatsapp handling can reload the starting page after leaving it.
     */
    private String initialUrl;
    private WebView webView;
    private BaseActivity mActivity;
    private boolean isYoutubeLoaded = false;
    private int typePlace;
    private Poi poi;
    private String url;
    private LinearLayout buttons_container;
    private ImageView back_tv;
    private ImageView forward_tv;
    private boolean isGarmin;
    private String lastUrlLoaded;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Both parameters are ignored; the Bundle is attached empty, so a caller must put "url" into
     * the arguments itself.
     */
    public static WebViewFragment newInstance(String param1, String param2) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here; loadUrl and every WebViewClient callback use it for the progress
        // indicator, so the host must be a BaseActivity.
        mActivity = (BaseActivity) getActivity();
        if (getArguments() != null) {
            url = getArguments().getString("url");
            initialUrl = url;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        buttons_container = view.findViewById(R.id.buttons_container);
        back_tv = view.findViewById(R.id.back_tv);
        forward_tv = view.findViewById(R.id.forward_tv);
        webView = view.findViewById(R.id.webView);
        webView.getContext();
        // Navigation buttons start hidden and are shown by onPageFinished only when the history
        // allows moving back or forward.
        buttons_container.setVisibility(View.GONE);
        back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()){
                    webView.goBack();
                }
            }
        });

        forward_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoForward()){
                    webView.goForward();
                }
            }
        });

    // Without a "url" argument nothing is loaded and no WebViewClient is installed.
    if (url != null) {
            if (url.contains("youtub")) {
                loadUrl(url);
            } else {
                loadUrl(url);
            }
    }

        return view;
    }

    /**
     * Applies the same settings as loadUrl but installs no WebViewClient, so no progress handling
     * or redirect interception applies to pages loaded this way; any exception is swallowed.
     */
    private void loadUrlWithChrome(String urlToLoad) {
        try {
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public Bitmap getDefaultVideoPoster() {
                    // A blank 50x50 bitmap replaces the platform's default poster shown before a
                    // video starts.
                    return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                }
            });
            webView.loadUrl(urlToLoad);
            isYoutubeLoaded = true;
        } catch (Exception e) {
            e.getLocalizedMessage();

        }

    }

    /**
     * Each call installs fresh clients; the reload of initialUrl and the page loaded after
     * getGarminUser succeeds both come back through here.
     */
    private void loadUrl(String urlToLoad) {
        mActivity.showProgress();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);

            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);


        // The clients are set before loadUrl, so the first page is also handled by these
        // callbacks.
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                boolean retorno = true;
                if (url.contains("intent://")) {
                    String[] split = url.split("intent://");
                    if (split.length == 2) {
                        String url_to_load = "https://" + split[1];
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url_to_load));
                    getActivity().startActivity(i);
                    getActivity().onBackPressed();
                    }
                    mActivity.dismissProgress();
                    // Returning false lets the WebView go on loading the URL as well.
                    return false;
                } else if (url.contains("whatsapp://send")) {

                    try {
                        // Throws NameNotFoundException when the com.whatsapp package is not
                        // installed, which sends control to the catch block.
                        getActivity().getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        getActivity().startActivity(i);
                        // When the screen was opened on some other page, it reloads that page and
                        // stays open; otherwise retorno remains true and the screen is popped.
                        if (initialUrl != null && !initialUrl.contains("whatsapp")) {
                            if (url.contains("whatsapp")) {
                                loadUrl(initialUrl);
                                retorno = false;
                            }
                        }
                        if (retorno) {
                            getActivity().onBackPressed();
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        if (initialUrl != null && !initialUrl.contains("whatsapp")) {
                            if (url.contains("whatsapp")) {
                                loadUrl(initialUrl);
                                retorno = false;
                            }
                        }
                        // Same reload-or-pop rule as the try block, plus an alert to the user.
                        showAlert("WhatsApp not found");
                        if (retorno) {
                            getActivity().onBackPressed();
                        }
                    }

                    mActivity.dismissProgress();
                    return true;
                }

                // The default WebViewClient implementation forwards to the String overload below,
                // so every other URL passes through the forms check.
                return super.shouldOverrideUrlLoading(view, request);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Garmin OAuth callback carries the token and verifier in its query
                if (isRedirectTo(url, "backend.partner-one.example", "/", "oauth_token")) {
                    String[] split = url.split("&");
                    if (split.length > 1) {
                        String oauth_token = split[0].split("=")[1];
                        String oauth_verifier = split[1].split("=")[1];
                        getGarminToken(oauth_token, oauth_verifier);
                    }
                }else if(isRedirectTo(url, "localhost", "/exchange_token", "")){
                    // Strava authorization redirect: hand the code over to StravaFragment
                    String[] split = url.split("&");
                    // The first piece containing "code" with a value after "=" wins:
                    // "…/exchange_token?state=&code=xyz" yields "xyz".
                    for (String s : split) {
                        if(s.contains("code")){
                            String[] code = s.split("=");
                            if(code.length>1){
                                String valor = code[1];
                                StravaFragment stravaFragment = new StravaFragment();
                                Bundle params = new Bundle();
                                params.putString("code",valor);
                                stravaFragment.setArguments(params);
                                MainActivity activity = (MainActivity) getActivity();
                                // This screen is popped before StravaFragment is added with the
                                // code under key "code"; the host must be a MainActivity.
                                activity.onBackPressed();
                                activity.addFragment(stravaFragment);
                                return;
                            }
                        }
                    }
                    ((MainActivity)getActivity()).onBackPressed();
                    return;

                }else {
                    super.onPageStarted(view, url, favicon);
                }

                // Reached for ordinary pages and for the token redirect, but not for the exchange
                // redirect, which returns early.
                lastUrlLoaded =url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean noEntersToSuperOnUrlLoading =false;

                // Returning true for form links means the WebView does not load them and nothing
                // else opens them; any other URL loads normally.
                if(url.contains("https://forms.gle/")){
                    noEntersToSuperOnUrlLoading = true;
                }
                return noEntersToSuperOnUrlLoading;
            }

            @Override
            public void onPageFinished(WebView view, String url) {


                // Every finished page hides the progress indicator, including the ones that were
                // redirected above.
                mActivity.dismissProgress();

                if(webView.canGoBack() || webView.canGoForward()){
                    buttons_container.setVisibility(View.VISIBLE);
                }else{
                    buttons_container.setVisibility(View.GONE);
                }


            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(urlToLoad);
    }

    /**
     * True only when the host matches ignoring case, the path matches exactly and the raw query
     * exists and starts with queryPrefix; a URL without a query never matches.
     */
    private static boolean isRedirectTo(String url, String host, String path, String queryPrefix) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String query = uri.getEncodedQuery();
        return host.equalsIgnoreCase(uri.getHost())
                && path.equals(uri.getPath())
                && query != null
                && query.startsWith(queryPrefix);
    }


    private void getGarminToken(String oauth_token, String oauth_verifier) {

        // The user id comes from the NewUser stored through UserService; when none is stored,
        // usersId stays null and is sent as JSON null.
        NewUser newUser = UserService.getNewUser(getActivity());
        String usersId = null;
        if (newUser != null && newUser.getId() != null) {
            usersId = newUser.getId();
        }

        if (usersId == null && newUser != null) {
            usersId = UserService.getNewUser(getActivity()).getId();
        }

        JsonObject jsonObject = new JsonObject();
        // The secret is taken from the value after "=" in the second "&"-separated piece of the
        // fragment's url argument, not from the redirect; that URL must have at least two such
        // pieces or this throws.
        String[] callback = url.split("&");
        String oauth_token_secret = callback[1].split("=")[1];
        String lang = Locale.getDefault().getLanguage();

        try {
            jsonObject.addProperty("idusuario", usersId);
            jsonObject.addProperty("lang", lang);
            jsonObject.addProperty("oauth_verifier", oauth_verifier);
            jsonObject.addProperty("oauth_token", oauth_token);
            jsonObject.addProperty("oauth_token_secret", oauth_token_secret);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        // First of two chained calls: a returned token is stored and then used by getGarminUser.
        Call<JsonObject> call = new RestClient().getApiService().getGarminToken(jsonObject);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                // A non-2xx answer gives a null body, and then nothing happens past hiding the
                // progress indicator.
                if (response.body() != null) {
                    String result = response.body().toString();

                    Type type = new TypeToken<GarminResponse>() {
                    }.getType();
                    GarminResponse garminResponse = new Gson().fromJson(result, type);
                    if (garminResponse != null) {
                        if (garminResponse.getOauth_token() != null) {
                            NewUser newUser = UserService.getNewUser(getActivity());
                            // Token and secret are written into the stored NewUser and saved back
                            // before the second call reads it again.
                            newUser.setGarmin_oauth_token(garminResponse.getOauth_token());
                            newUser.setGarmin_oauth_token_secret(garminResponse.getOauth_token_secret());
                            UserService.setNewUser(getActivity(), newUser);
                            getGarminUser(garminResponse.getOauth_token(), garminResponse.getOauth_token_secret());
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
                dismissProgress();
            }
        });
    }

    /**
     * Second step after getGarminToken: it sends the new token pair, stores the returned user id
     * and loads a welcome page in the same WebView.
     */
    private void getGarminUser(String oauth_token, String oauth_token_secret) {

        NewUser newUser = UserService.getNewUser(getActivity());
        String usersId = null;
        if (newUser != null && newUser.getId() != null) {
            usersId = newUser.getId();
        }

        if (usersId == null) {
            usersId = UserService.getNewUser(getActivity()).getId();
        }

        JsonObject jsonObject = new JsonObject();
        String lang = Locale.getDefault().getLanguage();

        try {
            jsonObject.addProperty("idusuario", usersId);
            jsonObject.addProperty("lang", lang);
            jsonObject.addProperty("oauth_token", oauth_token);
            jsonObject.addProperty("oauth_token_secret", oauth_token_secret);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        Call<JsonObject> call = new RestClient().getApiService().getGarminUserId(jsonObject);
        showProgress();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                dismissProgress();
                if (response.body() != null) {
                    String result = response.body().toString();

                    Type type = new TypeToken<GarminResponse>() {
                    }.getType();
                    GarminResponse garminResponse = new Gson().fromJson(result, type);
                    if (garminResponse != null) {
                        // Only a response carrying the id changes stored state, shows the toast
                        // and loads the next page.
                        if (garminResponse.getIdusuario_garmin() != null) {
                            NewUser newUser = UserService.getNewUser(getActivity());
                            newUser.setIdusuario_garmin(garminResponse.getIdusuario_garmin());
                            UserService.setNewUser(getActivity(), newUser);
                            Toast.makeText(getActivity(), "Garmin connected", Toast.LENGTH_SHORT).show();
                            loadUrl("https://vendor-portal.example/garmin/bienvenida.php");
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("onFailure", t.toString());
                dismissProgress();
            }
        });
    }


    /**
     * Replaces the WebViewClient with one whose onPageFinished does nothing, so pages loaded this
     * way get no progress dismissal, button update or redirect handling.
     */
    private void populatePoiValues(Poi poi) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webView.canGoBack() || webView.canGoForward()) {
                    return;
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        String platform = "https://platform.yourentabike.com?platformApiKey=";
        String apiKey = "&apikey=";
        // The address is the base followed by the platform key, then "&apikey=" and the second
        // key: keys "P" and "K" give "…platformApiKey=P&apikey=K".
        String urlPreLoad = platform + poi.getYourentabikePlt() + apiKey + poi.getYourentabike();
        webView.loadUrl(urlPreLoad);

    }

}
