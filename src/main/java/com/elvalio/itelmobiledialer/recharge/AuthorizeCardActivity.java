/*
 * Lets the user pick a card recharge amount and pass it on to the card screen. initViews fills a
 * spinner with four fixed amounts through AmountSpinnerAdapter. AmountSelectedListener copies each
 * chosen item's text into selectedAmount. onClick then either finishes the screen or starts
 * CreditCardActivity with that string as the "amount" extra.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ariwodo_uche.aritel.R;
import com.elvalio.itelmobiledialer.recharge.authorizeNet.CreditCardActivity;

import java.util.ArrayList;

public class AuthorizeCardActivity extends Activity {
    private TextView titleView;
    private Spinner amountSpinner;
    private ArrayList<String> amounts;
    private AmountSpinnerAdapter adapter;
    /**
     * This is the string sent as the "amount" extra. It starts as "05.00" and is replaced by the
     * spinner's item text whenever a selection is reported.
     */
    private String selectedAmount ="05.00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount_select);
        initViews();

    }

    private void initViews()
    {
        titleView = (TextView) findViewById(R.id.pageTitle);
        titleView.setText(getString(R.string.recharge_credit_card));
        amountSpinner = (Spinner) findViewById(R.id.spinnerAmount);

        // These are the fixed amounts in display order. The same list object backs the adapter,
        // and createDisplayView reads labels from it by position.
        amounts = new ArrayList<>();
        amounts.add("5.00");
        amounts.add("10.00");
        amounts.add("20.00");
        amounts.add("50.00");

        adapter = new AmountSpinnerAdapter(this, R.layout.recharge_spinner_dropdown_item, amounts);
        amountSpinner.setAdapter(adapter);
        amountSpinner.setOnItemSelectedListener(new AmountSelectedListener());
    }

    /**
     * Dispatches on the clicked view's id. The back button closes the screen, the submit button
     * opens the card screen, and any other id does nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBack:
                finish();
                break;
            case R.id.submit:
                // If no amount is held, a toast asks for one. Otherwise the held string is
                // forwarded unchanged.
                if (selectedAmount == null) {
                    Toast.makeText(this, "Please select an amount", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, CreditCardActivity.class);
                    intent.putExtra("amount", selectedAmount);
                    startActivity(intent);
                }
                break;
            default:
                break;

        }
    }

    class AmountSpinnerAdapter extends ArrayAdapter<String> {
        ArrayList<String> items;

        public AmountSpinnerAdapter(Activity context, int value, ArrayList<String> fileList) {
            super(context, value, fileList);
            this.items = fileList;
        }

        /**
         * Inflates a new dropdown row on every call and fills spinnerText from items. The closed
         * spinner is drawn by createDisplayView with a different layout and text view.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.recharge_spinner_dropdown_item, parent, false);
            TextView label = (TextView) row.findViewById(R.id.spinnerText);
            label.setText(items.get(position));
            return row;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createDisplayView(position, convertView, parent);
        }

        public View createDisplayView(int position, View convertView,
                                      ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.recharge_spinner, parent, false);
            TextView label = (TextView) row.findViewById(R.id.spinnerDisplayText);
            label.setText(amounts.get(position));
            return row;
        }
    }

    public class AmountSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            // For example, choosing the third row stores "20.00", which is the exact string later
            // passed as the "amount" extra.
            selectedAmount = parent.getItemAtPosition(pos).toString();
        }

        @Override
        public void onNothingSelected(AdapterView arg0) {
        }

    }

}
