/*
 * Holds one recharge history entry and turns the server's JSON reply into a sorted list of
 * entries. parseReportList expects an array whose first element is a status object and whose
 * remaining elements are entries. It appends those entries to the caller's list, then sorts the
 * whole list newest first with dateComparator. The time is kept both as a millisecond string,
 * which the adapter formats, and as a Date, which the sort uses.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportItem implements Comparable{
    String timestamp;
    String description;
    String amount;
    String gatewayType;

    Date date;
    @Override
    public int compareTo(Object other) {
        return compareByDate((ReportItem) other);
    }

    public String getTimestamp() {
        return timestamp;
    }


    public void setTimestamp(String time) {
        this.timestamp = time;
    }

    public void setDate(Date date){
        this.date = date;
    }

    public Date getDate(){
        return date;
    }
    public void setDescription(String description){
        this.description = description;
    }
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getGatewayType() {
        return gatewayType;
    }

    public void setGatewayType(String gatewayType) {
        this.gatewayType = gatewayType;
    }


    /**
     * Returns true for an empty array or a zero status code. Returns false for a non-zero status
     * or any JSON error.
     */
    public static boolean parseReportList(int list,String response, ArrayList<ReportItem> items)
    {

        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0){

                JSONObject statusObject = jsonArray.getJSONObject(0);
                int statusCode = statusObject.getInt("statusCode");
                // A non-zero status rejects the reply before any entry is added.
                if (statusCode != 0){
                    return false;
                }
                // Starts at 1 to skip the status object. A record missing a field throws and ends
                // the parse, but entries added before it stay in the list.
                for (int i = 1; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ReportItem item = new ReportItem();
                    item.setTimestamp(String.valueOf(jsonObject.getLong("time")));
                    Date date = new Date(jsonObject.getLong("time"));
                    item.setDate(date);
                    item.setDescription(jsonObject.getString("description"));
                    // The amount is stored as the double's string form, so an amount of 5 shows as
                    // 5.0.
                    item.setAmount(String.valueOf(jsonObject.getDouble("amount")));
                    item.setGatewayType(jsonObject.getString("gatewayType"));
                    items.add(item);
                }
                // Sorts the whole list, including any items that were already in it before this
                // call.
                Collections.sort(items, dateComparator);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static Comparator<ReportItem> dateComparator = new Comparator() {
        @Override
        public int compare(Object d1, Object d2) {
            return compareByDateDesc((ReportItem) d1, (ReportItem) d2);
        }

        public int compareByDateDesc(ReportItem d1, ReportItem d2) {
            Date dt1 = d1.getDate();
            Date dt2 = d2.getDate();
            // The arguments are reversed so that later dates come first.
            return dt2.compareTo(dt1);
        }
    };

    public int compareByDate(ReportItem other) {
        Date otherDT = other.getDate();
        if (otherDT == null) return 0;
        Date d = this.date;
        if (d.compareTo(otherDT) < 0) {
            return 1;
        }
        return 0;
    }

}
