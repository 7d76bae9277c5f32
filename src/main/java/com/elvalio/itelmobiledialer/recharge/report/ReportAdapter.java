/*
 * Renders recharge history rows showing amount, gateway and a formatted date-time, and puts a day
 * header above the first row of each calendar day. Each timestamp is a millisecond count stored as
 * a string. A row gets a header only when its day differs from the row before it, so same-day
 * items must sit next to each other. The descending date sort in ReportItem keeps them together. A
 * header reads TODAY or YESTERDAY when the day matches; otherwise it shows a dd-MM-yyyy date.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ariwodo_uche.aritel.R;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportAdapter extends ArrayAdapter<ReportItem> {
    Context context;
    LayoutInflater inflater;
    /**
     * The same list instance that the activity and the worker share. Rows are read from it by
     * position when each row is drawn.
     */
    List<ReportItem> items;

    public ReportAdapter(Context context, LayoutInflater inflater, List<ReportItem> items) {
        super(context, R.layout.recharge_share_report_item, items);
        this.context = context;
        this.inflater = inflater;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportViewHolder viewHolder ;
        View view = convertView;
        // Inflates a row and caches its child views in a holder only when no recycled view is
        // offered. A recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            viewHolder = new ReportViewHolder();
            view = inflater.inflate(R.layout.recharge_share_report_item, null);
            viewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.content);
            viewHolder.headerLayout = (LinearLayout) view.findViewById(R.id.header_layout);
            viewHolder.headerView = (TextView) view.findViewById(R.id.header);
            viewHolder.amountView = (TextView) view.findViewById(R.id.description);
            viewHolder.rechargeByView = (TextView) view.findViewById(R.id.rechargeBy);
            viewHolder.timeView = (TextView) view.findViewById(com.karumi.dexter.R.id.time);
            viewHolder.dateView = (TextView) view.findViewById(R.id.date);
            view.setTag(viewHolder);
        }
        else{
            viewHolder = (ReportViewHolder) convertView.getTag();
        }
        ReportItem item = items.get(position);

        viewHolder.amountView.setText("Amount: " +item.getAmount());

        viewHolder.rechargeByView.setText("Recharge By: " +item.getGatewayType());
        String date = item.getTimestamp().split(" ")[0];

        Timestamp timeStamp;

        // A timestamp that is not a whole number of milliseconds, such as an empty string, falls
        // back to 0 (the epoch) instead of failing the row.
        try {

            timeStamp = new Timestamp(Long.parseLong(item.getTimestamp()));
        } catch (NumberFormatException nfe) {
            timeStamp = new Timestamp(0);
        }

        Date parsedDate = new Date(timeStamp.getTime());
        DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
        viewHolder.dateView.setText(sdf.format(parsedDate));

        // The header is set to visible or hidden on every call because a recycled row may still
        // carry the visibility of the row it last showed.
        if (position == 0 ){
            showDateHeader(viewHolder, null, parsedDate, new SimpleDateFormat("dd-MM-yyyy"));
        }
        else{
            // Both days are formatted as dd/MM/yyyy in the device time zone. Two entries at
            // different times on the same local day therefore compare equal, and the second one
            // gets no header.
            String previousDate = toDayString(items.get(position - 1).getTimestamp());
            String currentDate = toDayString(items.get(position).getTimestamp());
            if (currentDate.equals(previousDate)){
                viewHolder.headerLayout.setVisibility(View.GONE);
            }
            else{
                showDateHeader(viewHolder, null, parsedDate, new SimpleDateFormat("dd-MM-yyyy"));
            }
        }
        return view;
    }

    /**
     * Turns a millisecond timestamp string into a dd/MM/yyyy day string, with the same fallback to
     * 0 that getView uses.
     */
    private String toDayString(String timestamp){
        Timestamp timeStamp;

        try {

            timeStamp = new Timestamp(Long.parseLong(timestamp));
        } catch (NumberFormatException nfe) {
            timeStamp = new Timestamp(0);
        }

        Date parsedDate = new Date(timeStamp.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(parsedDate);
    }

    private void showDateHeader(ReportViewHolder viewHolder, String date, Date originalDate, DateFormat requiredFormatter) {
        try {
            Log.d("ReportAdapter", "getView: date: " + date);
            Log.d("ReportAdapter", "getView:originalDate " + originalDate);
            String formattedDate = requiredFormatter.format(originalDate);
            Log.d("ReportAdapter", "getView: formattedDate " + formattedDate);
            // Today is formatted with the same pattern as the row's date, so the match is by whole
            // calendar day, not by elapsed hours.
            String today = requiredFormatter.format(new Date());
            Log.d("ReportAdapter", "getView: today " + today);
            if (formattedDate.equals(today)) {
                formattedDate = "TODAY";
            } else {
                // Yesterday is the date of the instant 24 × 60 × 60 × 1000 = 86,400,000 ms before
                // now.
                String yesterDay = requiredFormatter.format(new Date(System.currentTimeMillis() - (24 * 60 * 60 * 1000)));
                if (formattedDate.equals(yesterDay)) {
                    formattedDate = "YESTERDAY";
                }
            }
            viewHolder.headerView.setText(formattedDate);
            viewHolder.headerLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private class ReportViewHolder {
        TextView dateView;
        TextView timeView;
        TextView headerView;
        private TextView amountView;
        private TextView rechargeByView;
        private LinearLayout contentLayout;
        private LinearLayout headerLayout;
    }
}
