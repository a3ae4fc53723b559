/*
 * Builds the help screen: a button that opens the companion package or leads to where it can be
 * got, and a list that fetches tutorial videos page by page. onCreateView sets up Gson with a UTC
 * date adapter, a Retrofit client over OkHttp with an unzipping interceptor, and the adapter, then
 * asks for the first page. Each request carries device details and, after the first page, the
 * cursor from the last good response. The scroll listener asks for more near the end of the list,
 * and the loading flag holds it back while a request is pending. The page counter and last
 * response are static, so all instances of the fragment share them.
 */
package zalroria.ikara.help;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import zalroria.ikara.help1.R;

/**
 * Lists tutorial videos from the server page by page, and opens or installs the zalroria.ikara app.
 */
public class HelpFragment extends Fragment {
    private Context context;
    Button btnInstall;
    Gson gson;
    RetrofitInterface service;
    private HelpAdapter adapter;
    private ArrayList<TutorialVideo> data = new ArrayList<TutorialVideo>();
    /**
     * The last response that carried a videos list; only its cursor is read, for the next page.
     */
    static GetTutorialVideosResponse getTutorialVideosResponse;
    /**
     * Counts pages received; zero means the next request goes without a cursor.
     */
    static int currentPage = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View v = inflater.inflate(R.layout.helpview, null);
        btnInstall = v.findViewById(R.id.btnInstall);
        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When installed, the launcher intent is tried first, and a package with no
                // launchable activity falls back to its store details page.
                if (isAppInstalled(context, "zalroria.ikara")) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage("zalroria.ikara");
                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=zalroria.ikara"));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    // When not installed, a web page opens in the browser instead.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/android/app"));
                    startActivity(browserIntent);
                }
            }
        });

        // Lenient parsing accepts loosely formed JSON, and every Date field in both directions
        // goes through GsonUTCDateAdapter.
        gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                .setLenient()
                .create();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.addInterceptor(new UnzippingInterceptor());
        // Each timeout is three minutes, so a stalled server can keep the loading flag set that
        // long before onFailure clears it.
        httpClient.connectTimeout(3, TimeUnit.MINUTES).readTimeout(3, TimeUnit.MINUTES).writeTimeout(3, TimeUnit.MINUTES);
        // The base URL comes from the help.server system property when it is set, and the built-in
        // default otherwise.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("help.server", "https://www.vendor.example"))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        service = retrofit.create(RetrofitInterface.class);
        ListView listView = v.findViewById(R.id.lvTut);
        adapter = new HelpAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new CustomScrollListener());
        // Starts from the first page so no stale cursor is sent. The adapter is bound to the same
        // list that responses append to, emptied so that a recreated view lists no row twice.
        currentPage = 0;
        data.clear();
        adapter.setData(data);
        loadData();
        return v;
    }

    /**
     * True while a page request is pending; the scroll listener checks it before loading more.
     */
    public boolean loading;
    /**
     * Size of the last page that had a videos list. While it is 0, whether before the first reply
     * or after an empty page, scrolling requests nothing more.
     */
    public long lastLengthOfResult = 0;

    protected void loadData() {
        loading = true;
        GetTutorialVideosRequest getTutorialVideosRequest = new GetTutorialVideosRequest();
        getTutorialVideosRequest.userId = this.getDeviceId(context);
        getTutorialVideosRequest.platform = "ANDROID";
        getTutorialVideosRequest.language = "vi";
        getTutorialVideosRequest.packageName = "zalroria.ikara.help";
        getTutorialVideosRequest.version = "1.0";
        getTutorialVideosRequest.device = Build.DEVICE;
        getTutorialVideosRequest.model = Build.MODEL;
        getTutorialVideosRequest.product = Build.PRODUCT;
        getTutorialVideosRequest.brand = Build.BRAND;
        getTutorialVideosRequest.buildId = Build.ID;
        getTutorialVideosRequest.manufacturer = Build.MANUFACTURER;
        getTutorialVideosRequest.versionSdk = "" + Build.VERSION.SDK_INT;
        getTutorialVideosRequest.versionRelease = Build.VERSION.RELEASE;
        getTutorialVideosRequest.versionIncremental = Build.VERSION.INCREMENTAL;

        if (currentPage > 0) {
            // currentPage only rises in the same branch that stores getTutorialVideosResponse, so
            // a count above zero means a stored response with a cursor exists.
            getTutorialVideosRequest.cursor = getTutorialVideosResponse.cursor;
        }

        Call<GetTutorialVideosResponse> call = service.getTutorialVideos(gson.toJson(getTutorialVideosRequest));
        // On Android, Retrofit delivers these callbacks on the main thread, which is why the
        // adapter may be updated inside them.
        call.enqueue(new Callback<GetTutorialVideosResponse>() {
            @Override
            public void onResponse(Call<GetTutorialVideosResponse> call, Response<GetTutorialVideosResponse> response) {
                try {
                    // A reply with no body or no videos list leaves the page, cursor and last
                    // length unchanged; only loading is cleared.
                    if (response.body() != null && response.body().videos != null) {
                        // keep the last good response so its cursor can be used for the next page
                        getTutorialVideosResponse = response.body();
                        lastLengthOfResult = response.body().videos.size();
                        for (TutorialVideo tutorialVideo : response.body().videos) {
                            data.add(tutorialVideo);
                        }
                        // Appends go into the same list the adapter holds, so setData here mainly
                        // triggers the redraw.
                        adapter.setData(data);
                        currentPage++;
                    }
                    loading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<GetTutorialVideosResponse> call, Throwable t) {
                // A failed call only clears the flag, and nothing retries until the scroll
                // listener fires again with lastLengthOfResult above 0.
                loading = false;
            }
        });
    }

    private class CustomScrollListener implements AbsListView.OnScrollListener {

        /**
         * How many rows below the visible window may remain before the next page is requested.
         */
        private int visibleThreshold = 10;

        public CustomScrollListener() {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Rearranged, the test says the rows below the window (total minus visible minus
            // first) are at most 10. For example, 30 rows with 8 visible from row 12 leaves 10
            // below, so 22 ≤ 22 and a load starts.
            if (!loading
                    && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)
                    && lastLengthOfResult != 0) {
                loadData();
            }
        }
    }

    /**
     * Reads and writes Dates as UTC text to the second, with no zone suffix. The methods are
     * synchronized because they share one SimpleDateFormat, which is not thread-safe.
     */
    public static class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        private final DateFormat dateFormat;

        public GsonUTCDateAdapter() {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat.format(date));
        }

        @Override
        public synchronized Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            Date date = null;
            try {
                // Text that does not match the pattern is logged and gives a null Date instead of
                // failing the whole response.
                date = dateFormat.parse(jsonElement.getAsString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return date;
        }
    }

    // Derives a stable id from the Android id, plus the device id and SIM serial when phone state may be read
    public String getDeviceId(Context context) {
        final String tmDevice;
        final String tmSerial;
        final String androidId;
        UUID deviceUuid = UUID.randomUUID();

        // Without phone-state permission, only the Android id is used, and its hash fills both
        // halves of the UUID.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceUuid = new UUID(androidId.hashCode(), androidId.hashCode());
        } else {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating with "" turns a null result into the text "null", so hashCode is never
            // called on null.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The low half puts the device id hash in the upper 32 bits and the SIM serial hash in
            // the lower 32; the mask keeps a negative serial hash from sign-extending over the upper.
            deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
        }
        return deviceUuid.toString();
    }

    /**
     * Refreshes the button label each time the screen returns, so it follows installs or removals
     * made elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAppInstalled(context, "zalroria.ikara")) {
            btnInstall.setText(getResources().getString(R.string.open));
        } else
            btnInstall.setText(getResources().getString(R.string.install));
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, and that exception is
     * the only not-installed signal used here.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
