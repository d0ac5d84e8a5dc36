/*
 * Looks up where a phone number is registered and shows the result, with a button that opens it on
 * a full-screen map. onCreate sets up the views and turns the SIM or network country code into a
 * country entry through NumberTrackerDatabase, falling back to "United States (+1)". It then
 * searches any number passed in the intent. searchNumber is the one entry point for the intent
 * number, the keyboard action and the search button; it hands off to showLookupResult. The
 * countryName and locationInfo fields are shared between the lookup and the map button's click
 * handler.
 */
package com.dravilix.mobilenumbertrackermap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravilix.ads.AdSettings;
import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactHelper;
import com.dravilix.mobilenumbertrackermap.calllog.MobileInfo;
import com.dravilix.mobilenumbertrackermap.database.NumberTrackerDatabase;

import java.util.Locale;

public class TrackerSearchScreen extends AppCompatActivity {
    private EditText numberInput;
    private ImageView searchButton;
    private TextView mainCityView;
    private TextView nearbyView;
    private TextView textViewNumber;
    private String countryName;
    private String number;
    private Toolbar toolbar;
    private ImageView mapButton;
    private LinearLayout resultLayout;
    private MobileInfo locationInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker_search);
        initViews();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        number = getIntent().getStringExtra("number");
        countryName = detectSimCountry(this);
        if (countryName != null) {
            // The lowercase ISO code is mapped to a stored country entry; a null result means
            // there is no entry for it, and the default is used.
            countryName = NumberTrackerDatabase.getInstance(this).getCountryName(countryName);
            if (countryName != null) {
                try {
                    // Keeps the text after the first double quote and drops the last character, so
                    // "Canada (+1)" wrapped in quotes becomes Canada (+1). With no quote, indexOf
                    // gives -1 and only the last character is cut; a string too short to cut
                    // throws and lands on the default.
                    countryName = countryName.substring(countryName.indexOf('"') + 1, countryName.length() - 1);
                } catch (Exception ex) {
                    countryName = "United States (+1)";
                }
            } else
                countryName = "United States (+1)";
        } else {
            countryName = "United States (+1)";
        }
        // A number handed in by another screen is looked up at once.
        searchNumber(number);

        // Each time this screen opens, a ready interstitial is shown, after the first lookup has
        // started.
        if (AdSettings.isInterstitialReady(getApplication()))
            AdSettings.showInterstitial();

        //update ad
        LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.adViewBottom);
        NativeAdHelper.showNextAd(bottomLayout, this);

    }


    /**
     * The country entry must hold its dialing code between "(" and ")"; an empty entry clears
     * locationInfo so the map falls back to its default position.
     */
    private void showLookupResult(String countryName, String number) {
        if (!countryName.matches("")) {

            // dialing code between the parentheses of the country entry
            String code = countryName.substring(countryName.indexOf("(") + 1, countryName.indexOf(")"));
            // Up to 10 characters get the code in front: with "+1", 5551234567 becomes
            // +15551234567. A longer number starting with 1 has that 1 replaced, so 15551234567
            // also gives +15551234567. Other longer numbers are used as typed.
            if (!TextUtils.isEmpty(number) && number.length() <= 10) {
                number = code.concat(number.trim());
            } else if (number.startsWith("1")) {
                number = code.concat(number.substring(1, number.length()).trim());
            }
            // Results need at least 10 characters after prefixing. For example, 123 becomes +1123
            // (5 characters), so nothing is shown and the views keep the previous result.
            if (number != null && number.length() >= 10) {
                textViewNumber.setText(number);
                // The result is kept in locationInfo, which the map button reads later.
                locationInfo = ContactHelper.lookupContactInfo(this, number);

                if (!TextUtils.isEmpty(locationInfo.getTelCircle())) {
                    // The main line is "City," followed directly by the circle, with no space;
                    // without a city only the circle is shown.
                    String info = locationInfo.getCity() != null ? locationInfo.getCity() + "," : "";
                    info += locationInfo.getTelCircle();
                    mainCityView.setText(info);
                } else {
                    mainCityView.setText(R.string.united_states);
                }
                String more = locationInfo.getMoreCities();
                if (!TextUtils.isEmpty(more)) {
                    // Each comma-separated nearby city goes on its own line.
                    more = more.replaceAll(",", "\n");
                    nearbyView.setVisibility(View.VISIBLE);
                    findViewById(R.id.textview_label_nearby).setVisibility(View.VISIBLE);
                    nearbyView.setText(more);
                } else {
                    String info = getString(R.string.united_states);
                    nearbyView.setText(info);
                    nearbyView.setVisibility(View.GONE);
                    findViewById(R.id.textview_label_nearby).setVisibility(View.GONE);
                }
            }

        } else {
            locationInfo = null;
            Toast.makeText(this, R.string.enter_the_valid_number, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBackPressed() {
        // Both the back key and the toolbar's up arrow end here, so an interstitial may show
        // before the screen closes.
        if (AdSettings.isInterstitialReady(getApplication())) {
            AdSettings.showInterstitial();
        }

        super.onBackPressed();
    }

    private void initViews() {

        //Setting up the action bar
        toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which routes it to
        // onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        resultLayout = (LinearLayout) findViewById(R.id.linearlayout_search_result);
        textViewNumber = (TextView) findViewById(R.id.textView_number);
        mapButton = (ImageView) findViewById(R.id.imageView_map_view);
        mainCityView = (TextView) findViewById(R.id.textview_main_city);
        nearbyView = (TextView) findViewById(R.id.textview_nearby);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String city;
                // The map label is built the same way as the main city line, so the two match.
                if (locationInfo != null && !TextUtils.isEmpty(locationInfo.getTelCircle())) {
                    city = "";
                    city += locationInfo.getCity() != null ? locationInfo.getCity() + "," : "";
                    city += locationInfo.getTelCircle();
                } else {

                    city = getString(R.string.united_states);
                }

                Intent intent = new Intent(TrackerSearchScreen.this, FullScreenMapActivity.class);
                // A latitude of exactly 0 counts as "no coordinates", and a fixed US position is
                // sent instead; the label still comes from the lookup when a circle was found.
                if (locationInfo == null || locationInfo.getLat() == 0) {
                    // default position in the United States
                    intent.putExtra("latitude", 37.0);
                    intent.putExtra("longitude", -95.7);
                    intent.putExtra("city", city);
                } else {

                    intent.putExtra("latitude", locationInfo.getLat());
                    intent.putExtra("longitude", locationInfo.getLon());
                    intent.putExtra("city", city);
                }
                startActivity(intent);

            }
        });
        numberInput = (EditText) findViewById(R.id.edittext);
        numberInput.setHint(R.string.hint_enter_phone);
        numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        numberInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Any editor action searches the current text, even empty text, which searchNumber
                // then ignores; returning true consumes the event.
                TrackerSearchScreen.this.searchNumber(v.getText().toString());
                return true;
            }
        });
        searchButton = (ImageView) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored here, so no toast or result panel appears.
                if (!TextUtils.isEmpty(numberInput.getText().toString()))
                    TrackerSearchScreen.this.searchNumber(numberInput.getText().toString());
            }
        });
    }

    /**
     * The number is stored even when empty, but the result panel is revealed and the lookup run
     * only for non-empty input.
     */
    private void searchNumber(String number) {
        this.number = number;
        if (!TextUtils.isEmpty(this.number)) {
            resultLayout.setVisibility(View.VISIBLE);
            showLookupResult(countryName, this.number);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prefers the SIM's ISO country and falls back to the network's. The code is lowercased with
     * Locale.US. Null comes back when neither has at least two characters or any call throws.
     */
    public static String detectSimCountry(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String ret = tm.getSimCountryIso();
            if (ret != null && ret.length() >= 2) {
                return ret.toLowerCase(Locale.US);
            } else {
                // On CDMA phones the network country is not consulted, so a missing SIM country
                // gives null.
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    ret = tm.getNetworkCountryIso();
                    if (ret != null && ret.length() >= 2)
                        return ret.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }


}
