/*
 * Shows the device contacts in a searchable list, with ads. onCreate starts a ContactLoadTask with
 * this activity as listener. onContactsLoaded inserts a starred placeholder entry, stores the list
 * in the ContactHolder singleton and builds the RecyclerView adapter through showContacts. Each
 * edit of the search field then filters ContactHolder's list by name prefix and pushes the result
 * into that adapter, so filtering relies on loading having finished with at least one contact. The
 * image loader shared with the adapter is quit when the activity is destroyed.
 */
package com.dravilix.mobilenumbertrackermap.mobilesearch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dravilix.ads.util.AdManager;
import com.dravilix.ads.util.BannerAdLoader;
import com.dravilix.mobilenumbertrackermap.R;
import com.dravilix.mobilenumbertrackermap.adapter.ContactListAdapter;
import com.dravilix.mobilenumbertrackermap.calllog.ContactImageLoader;
import com.dravilix.mobilenumbertrackermap.calllog.ContactInfo;
import com.dravilix.mobilenumbertrackermap.contacts.helper.ContactsListener;
import com.dravilix.mobilenumbertrackermap.contacts2.ContactHolder;
import com.dravilix.mobilenumbertrackermap.contacts2.ContactLoadTask;

import java.util.ArrayList;
import java.util.List;

public class ContactScreen extends AppCompatActivity implements ContactsListener{

    private Toolbar toolbar;
    private ContactListAdapter adapter;
    private ArrayList<ContactInfo> contacts;
    private ContactImageLoader imageHelper;
    /**
     * This list is reused across searches; after a search, contacts and the adapter both refer to
     * it, and the next search clears and refills it.
     */
    private ArrayList<ContactInfo> filteredContacts = new ArrayList<ContactInfo>();
    private EditText searchField;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_screen);

        toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchField = (EditText) findViewById(R.id.edittext);
        searchField.setHint(R.string.search_contact);

        // The image loader is built once here and later handed to each adapter that showContacts
        // creates.
        imageHelper = new ContactImageLoader(ContactScreen.this, getResources().getDrawable(R.drawable.ic_launcher));
        new ContactLoadTask(ContactScreen.this, this, true).execute();
        LinearLayout adLay = (LinearLayout) findViewById(R.id.adViewBottom);
        BannerAdLoader.loadBanner(adLay,this);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterContacts(s.toString());
            }
        });
        // An ad is requested on open only when AdManager.shouldShowAd allows it; the same check
        // runs again on back.
        if (AdManager.shouldShowAd(getApplication()))AdManager.showAd();
    }

    @Override
    public void onBackPressed() {
        // The ad check runs before super.onBackPressed finishes the activity.
        if (AdManager.shouldShowAd(getApplication()))AdManager.showAd();
        super.onBackPressed();
    }

    /**
     * Looks up the RecyclerView and attaches a new vertical layout manager and a new adapter on
     * each call, replacing any previous adapter.
     */
    public void showContacts(final ArrayList<ContactInfo> contacts){
        recyclerView = (RecyclerView) findViewById(R.id.listview_contact);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new ContactListAdapter(ContactScreen.this, contacts, imageHelper);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onContactsLoaded(List<ContactInfo> contactList) {
        // Lists with fewer than five entries get no placeholder.
        contacts = new ArrayList<ContactInfo>();
        // For example, six contacts become seven items, with the placeholder at position 4 and the
        // fifth contact moved to position 5.
        if (contactList != null){
            for(int index = 0; index < contactList.size(); index++){
                // A placeholder item goes before the entry at index 4
                if(index == 4){
                    ContactInfo dummyContact = new ContactInfo();
                    dummyContact.setStarred(true);
                    contacts.add(dummyContact);
                }
                contacts.add(contactList.get(index));
            }
        }
        // A null or empty result leaves ContactHolder unchanged and shows nothing, so no adapter
        // is created.
        if (contacts != null && contacts.size() > 0){
            ContactHolder.getInstance().setContacts(contacts);
            showContacts(contacts);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed, so it gets the same ad check.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The image loader is stopped before the activity is torn down.
        imageHelper.quit();
        super.onDestroy();
    }

    // Keeps contacts whose name starts with the typed text, ignoring case
    private void filterContacts(String filterValue) {
        // Only the first textlength characters are compared, so joh matches John but not Jo, and
        // empty text matches every named contact; null names and names shorter than the text are
        // skipped.
        int textlength = filterValue.length();
        String filterString;
        filteredContacts.clear();
        for (int i = 0; i < ContactHolder.getInstance().getContacts().size(); i++) {
            if (ContactHolder.getInstance().getContacts().get(i).getName() != null) {
                if (textlength <= ContactHolder.getInstance().getContacts().get(i).getName().length()) {
                    filterString = ContactHolder.getInstance().getContacts().get(i).getName().substring(0, textlength);
                    if (filterValue.equalsIgnoreCase(filterString)) {
                        filteredContacts.add(ContactHolder.getInstance().getContacts().get(i));
                    }
                }
            }
            // The adapter is given the list and refreshed on every pass of the loop, not only once
            // at the end.
            contacts = filteredContacts;
            adapter.setItems(contacts);
            adapter.notifyDataSetChanged();
        }
    }
}
