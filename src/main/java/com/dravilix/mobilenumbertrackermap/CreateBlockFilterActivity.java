/*
 * Lets the user type a number and choose how it should match, then saves it as a filter row
 * through CallLogDatabase. The spinner uses FilterTypeAdapter, which puts a disabled title row at
 * position 0 ahead of the four options, so each option's adapter position is its array index plus
 * one. onClickSaveBlockFilter reads the text and the selected label, adds a country code for exact
 * and prefix matches, and inserts the row. It finishes with RESULT_OK whether or not a row was
 * written.
 */
package com.dravilix.mobilenumbertrackermap;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravilix.ads.NativeAdHelper;
import com.dravilix.mobilenumbertrackermap.calllog.ContactQueries;
import com.dravilix.mobilenumbertrackermap.database.CallLogDatabase;

public class CreateBlockFilterActivity extends AppCompatActivity {

    /**
     * These labels are saved as the filter type, and the save method compares against them while
     * ignoring case.
     */
    private String[] filterOptions = new String[]{"Exactly Same","Starts With","Ends With","Includes"};
    private String filterTitle;
    private Spinner spinnerBlockFilter;
    private FilterTypeAdapter adapter;
    private EditText editTextInputNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_block_filter);

        setupToolbar();
        setupViews();

        LinearLayout adViewBottom = (LinearLayout) findViewById(R.id.adViewBottom);
        NativeAdHelper.showNextAd(adViewBottom, this);
    }

    private void setupViews() {
        filterTitle = "Filter Type";
        spinnerBlockFilter = (Spinner) findViewById(R.id.spinner_block_filter);
        editTextInputNumber = (EditText) findViewById(R.id.editText_input_number);
        adapter = new FilterTypeAdapter(this,R.layout.layout_spinner_item,filterOptions,filterTitle);
        spinnerBlockFilter.setAdapter(adapter);
        // Position 1 is "Exactly Same", so the title row is not the starting choice.
        spinnerBlockFilter.setSelection(1);
    }

    /**
     * Wraps the options with an extra title row at position 0, which is drawn with a header layout
     * and cannot be picked.
     */
    public class FilterTypeAdapter extends ArrayAdapter{
        private String title;
        private String[] options;

        public FilterTypeAdapter(Context context, int resource, String[] objects, String title) {
            super(context, resource, objects);
            this.title = title;
            this.options = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dropdown_header_block_filter, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.textview_title);
                tv.setText(getLabelAt(position));
                return view;
            } else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dropdown_item_block_filter, parent, false);
                TextView tv = (TextView) view.findViewById(R.id.textview_title);
                tv.setText(getLabelAt(position));
                return view;
            }
        }

        @Override
        public int getCount() {
            // The title row is counted as well, so 4 options give a count of 5.
            return super.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns labels, so getSelectedItem yields a String. For example, position 2 gives
            // options[1], "Starts With".
            return getLabelAt(position);
        }

        @Override
        public int getPosition(Object object) {
            // The title row comes first, so an option's position is its index + 1.
            return indexOfLabel((String) object) + 1;
        }

        public String getLabelAt(int position) {
            return position == 0 ? title : options[position - 1];
        }

        /**
         * super.getPosition searches the options array and returns -1 for an unknown label, so
         * getPosition maps that label to 0, the title row.
         */
        public int indexOfLabel(String label) {
            return super.getPosition(label);
        }

        @Override
        public boolean isEnabled(int position) {
            return position != 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    public void onClickSaveBlockFilter(View v) {
        String phoneNumber = editTextInputNumber.getText().toString().trim();
        if (!TextUtils.isEmpty(phoneNumber)) {
            String type = spinnerBlockFilter.getSelectedItem().toString();
            // If the title row is selected, the number is saved as an exact match.
            if (type.equalsIgnoreCase(filterTitle)) {
                type = "Exactly Same";
            }
            // Only exact and prefix matches get the country code; "Ends With" and "Includes" keep
            // the number as typed.
            if (type.equalsIgnoreCase("Starts With") || type.equalsIgnoreCase("Exactly Same"))
                phoneNumber = ContactQueries.addCountryCode(phoneNumber, this);
            CallLogDatabase db = new CallLogDatabase(getBaseContext());
            // Only the number and the match type come from the form; the other arguments are fixed
            // literals.
            db.insertContact("", phoneNumber,"","","","0", type);
            if (db != null) {
                db.close();
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        getSupportActionBar().setTitle(getResources().getString(R.string.label_create_block_filter));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing without setResult leaves the default RESULT_CANCELED.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
