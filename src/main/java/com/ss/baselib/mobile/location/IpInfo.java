/*
 * Gson data holder for the IP lookup reply. Each field is filled from the JSON key named in its
 * SerializedName annotation, and keys absent from the reply leave the field null. IpLocator treats
 * status "success" as the only usable result and then reads countryCode and timezone from it.
 */
package com.ss.baselib.mobile.location;

import com.google.gson.annotations.SerializedName;

public class IpInfo {

    /**
     * Compared by IpLocator with the exact string "success"; any other value, including null,
     * counts as a failed lookup.
     */
    @SerializedName("status")
    private String status;
    @SerializedName("country")
    private String country;
    /**
     * IpLocator lowercases this value before storing it in preferences and statistics.
     */
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("region")
    private String region;
    @SerializedName("regionName")
    private String regionName;
    @SerializedName("city")
    private String city;
    @SerializedName("timezone")
    private String timezone;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRegion() {
        return region;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getStatus() {
        return status;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public String toString() {
        // Timezone is left out of this text, so logged results show only the status and location
        // fields.
        return "IPBean{" +
                "status='" + status + '\'' +
                ", country='" + country + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", region='" + region + '\'' +
                ", regionName='" + regionName + '\'' +
                ", city='" + city + '\'' +
                '}';
    }
}
