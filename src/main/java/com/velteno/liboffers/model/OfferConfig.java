package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferConfig implements Serializable {

    private static final long serialVersionUID = -4659459355130365769L;

    /** Default cache expiry time for Offers config settings (thirty minutes) */
    public static Long DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS = 1800000L;

    /** Name of the game */
    private String gameName;

    /** Should the offers list be shown in order? */
    private Boolean enforceOrder;

    /** Number of offers auto release to display at once */
    private Integer numberOfOffersAutoReleased;

    /** Number of offers corner tap to display at once */
    private Integer numberOfOffersCornerTap;

    /** Total number of offers to display */
    private Integer numberOfOffers;

    /** App's country code */
    private String countryCode;

    /** Enabled telemetry streams: "e" events, "v" page views, "o" conversions */
    private String telemetryStreams;

    /** Throttling for telemetry calls */
    private Integer telemetryThrottle;

    /** Should the offers tap catcher be the Grey background/overlay */
    private Boolean greyBackground;

    /** Should the tap catcher be the Grey background/overlay during a autoreleased offers popup*/
    private Boolean enableGreyBackgroundAfterAutoRelease;

    /** If present update the user with new version details */
    private String latestVersion;

    /** Time to wait before the first offer is shown to the user */
    private Integer firstOfferWait;

    /** Google tracking account for the game */
    private String googleAccount;

    /** Does this game disable the crystal embedded app store? */
    private Boolean disableEmbeddedAppStore;

    /** Adjust the bubble size */
    private Double bubbleSizeAdjust;

    /** Adjust the bubble position */
    private Double cornerPositionAdjust;

    /** Rotation algorithm*/
    private String rotationAlgorithm;

    /** Version of the web application for this game */
    private String webAppVersion;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("OfferConfig{");
        sb.append("gameName='").append(gameName).append('\'');
        sb.append(", enforceOrder=").append(enforceOrder);
        sb.append(", numberOfOffersAutoReleased=").append(numberOfOffersAutoReleased);
        sb.append(", numberOfOffersCornerTap=").append(numberOfOffersCornerTap);
        sb.append(", numberOfOffers=").append(numberOfOffers);
        sb.append(", countryCode='").append(countryCode).append('\'');
        sb.append(", telemetryStreams='").append(telemetryStreams).append('\'');
        sb.append(", greyBackground=").append(greyBackground);
        sb.append(", enableGreyBackgroundAfterAutoRelease=").append(enableGreyBackgroundAfterAutoRelease);
        sb.append(", latestVersion='").append(latestVersion).append('\'');
        sb.append(", firstOfferWait=").append(firstOfferWait);
        sb.append(", googleAccount='").append(googleAccount).append('\'');
        sb.append(", disableEmbeddedAppStore=").append(disableEmbeddedAppStore);
        sb.append(", bubbleSizeAdjust=").append(bubbleSizeAdjust);
        sb.append(", cornerPositionAdjust=").append(cornerPositionAdjust);
        sb.append(", rotationAlgorithm='").append(rotationAlgorithm).append('\'');
        sb.append(", webAppVersion='").append(webAppVersion).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public Date defaultExpiryDate() {
        final Date date = new Date();
        date.setTime(date.getTime() + DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS);
        return date;
    }

    /** Helper to return true if the telemetry string contains the character passed */
    private boolean trueIfContains(String word) {
        if (telemetryStreams != null) {
            return telemetryStreams.contains(word);
        }
        return false;
    }

    /** Are telemetry google events enabled by the server? */
    public boolean telemetryStreamsGoogleEventsEnabled() {
        return trueIfContains("e");
    }

    /** Are telemetry google page views enabled by the server? */
    public boolean telemetryStreamsGooglePageViewsEnabled() {
        return trueIfContains("v");
    }


    /** Are telemetry conversions enabled by the server? */
    public boolean telemetryStreamsConversionEnabled() {
        return trueIfContains("o");
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public Boolean getEnforceOrder() {
        return enforceOrder;
    }

    public void setEnforceOrder(Boolean enforceOrder) {
        this.enforceOrder = enforceOrder;
    }

    public Integer getNumberOfOffersAutoReleased() {
        return numberOfOffersAutoReleased;
    }

    public void setNumberOfOffersAutoReleased(Integer numberOfOffersAutoReleased) {
        this.numberOfOffersAutoReleased = numberOfOffersAutoReleased;
    }

    public Integer getNumberOfOffersCornerTap() {
        return numberOfOffersCornerTap;
    }

    public void setNumberOfOffersCornerTap(Integer numberOfOffersCornerTap) {
        this.numberOfOffersCornerTap = numberOfOffersCornerTap;
    }

    public Integer getNumberOfOffers() {
        return numberOfOffers;
    }

    public void setNumberOfOffers(Integer numberOfOffers) {
        this.numberOfOffers = numberOfOffers;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTelemetryStreams() {
        return telemetryStreams;
    }

    public void setTelemetryStreams(String telemetryStreams) {
        this.telemetryStreams = telemetryStreams;
    }

    public Integer getTelemetryThrottle() {
        return telemetryThrottle;
    }

    public void setTelemetryThrottle(Integer telemetryThrottle) {
        this.telemetryThrottle = telemetryThrottle;
    }

    public Boolean getGreyBackground() {
        return greyBackground;
    }

    public void setGreyBackground(Boolean greyBackground) {
        this.greyBackground = greyBackground;
    }

    public Boolean getEnableGreyBackgroundAfterAutoRelease() {
        return enableGreyBackgroundAfterAutoRelease;
    }

    public void setEnableGreyBackgroundAfterAutoRelease(Boolean enableGreyBackgroundAfterAutoRelease) {
        this.enableGreyBackgroundAfterAutoRelease = enableGreyBackgroundAfterAutoRelease;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public Integer getFirstOfferWait() {
        return firstOfferWait;
    }

    public void setFirstOfferWait(Integer firstOfferWait) {
        this.firstOfferWait = firstOfferWait;
    }

    public String getGoogleAccount() {
        return googleAccount;
    }

    public void setGoogleAccount(String googleAccount) {
        this.googleAccount = googleAccount;
    }

    public Boolean getDisableEmbeddedAppStore() {
        return disableEmbeddedAppStore;
    }

    public void setDisableEmbeddedAppStore(Boolean disableEmbeddedAppStore) {
        this.disableEmbeddedAppStore = disableEmbeddedAppStore;
    }

    public Double getBubbleSizeAdjust() {
        return bubbleSizeAdjust;
    }

    public void setBubbleSizeAdjust(Double bubbleSizeAdjust) {
        this.bubbleSizeAdjust = bubbleSizeAdjust;
    }

    public Double getCornerPositionAdjust() {
        return cornerPositionAdjust;
    }

    public void setCornerPositionAdjust(Double cornerPositionAdjust) {
        this.cornerPositionAdjust = cornerPositionAdjust;
    }

    public String getRotationAlgorithm() {
        return rotationAlgorithm;
    }

    public void setRotationAlgorithm(String rotationAlgorithm) {
        this.rotationAlgorithm = rotationAlgorithm;
    }

    public RotationAlgorithm getDecodedRotationAlgorithm() {
        if (rotationAlgorithm != null) {
            if (rotationAlgorithm.equals("ORDERED_LIST")) {
                return RotationAlgorithm.ORDERED_LIST;
            } else if (rotationAlgorithm.equals("ROUND_ROBIN")) {
                return RotationAlgorithm.ROUND_ROBIN;
            } else if (rotationAlgorithm.equals("COMPLETELY_RANDOM")) {
                return RotationAlgorithm.COMPLETELY_RANDOM;
            } else if (rotationAlgorithm.equals("WEIGHTED_RANDOM")) {
                return RotationAlgorithm.WEIGHTED_RANDOM;
            }
        }
        return RotationAlgorithm.UNKNOWN;
    }

    public enum RotationAlgorithm {
        UNKNOWN,
        ORDERED_LIST,
        ROUND_ROBIN,
        COMPLETELY_RANDOM,
        WEIGHTED_RANDOM
    }

    public String getWebAppVersion() {
        return webAppVersion;
    }

    public void setWebAppVersion(String webAppVersion) {
        this.webAppVersion = webAppVersion;
    }
}
