/*
 * Holds one shared, mutable static string naming the logo image address.
 */
package com.elvalio.itelmobiledialer.referral;

public class ReferralConstants {
    public static String logoUrl = "https://billing.provider.example/images/common/logo.png";
}
