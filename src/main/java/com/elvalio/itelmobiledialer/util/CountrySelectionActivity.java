package com.elvalio.itelmobiledialer.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.recharge.authorizeRestApi.CountryList;

/**
 * Lists the countries; a pick returns RESULT_OK with the name in the extra "countryName".
 */
public class CountrySelectionActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                CountryList.getCountryNames()));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The adapter holds the plain names, so the clicked row's item is the country name itself.
        // The caller reads it back from the countryName extra.
        setResult(RESULT_OK, new Intent().putExtra("countryName", (String) list.getItemAtPosition(position)));
        finish();
    }
}
