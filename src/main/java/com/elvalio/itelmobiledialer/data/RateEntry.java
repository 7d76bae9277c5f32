package com.elvalio.itelmobiledialer.data;

/**
 * One call rate: the destination's name, its dialling code and the rate.
 */
public class RateEntry {

    private final String countryName;
    private final String code;
    private final String rate;

    public RateEntry(String countryName, String code, String rate) {
        this.countryName = countryName;
        this.code = code;
        this.rate = rate;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCode() {
        return code;
    }

    public String getRate() {
        return rate;
    }
}
