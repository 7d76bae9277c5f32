/*
 * A single-method callback through which a report fetch delivers its numeric outcome code.
 */
package com.elvalio.itelmobiledialer.recharge.report;

public  interface ReportCallback {

    void onReportResult(int i);
}
