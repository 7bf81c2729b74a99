/*
 * Holds one offer record decoded from the server's JSON, together with raw image bytes kept in
 * bitmapData. getOfferType maps the free-text type to an OfferType value, readyToDisplay reports
 * whether image bytes are present, and getPurgableBitmap decodes those bytes on demand. Unknown
 * JSON properties are ignored on decode, and the class is Serializable with a fixed
 * serialVersionUID.
 */
package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A representation of an offer recommendation for a different application (by BundleId)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer implements Serializable {
	
	/**
	 * Changing this value makes offers serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = -3656838681570812185L;
	
	/** "weblink" offers type constant */
	private static final String OFFER_TYPE_HREF = "weblink";
	
	/** "interstitial" offers type constant */
	private static final String OFFER_TYPE_INTERSTITIAL = "interstitial";
    /**
     * Wire values for the store types; getOfferType compares them case-sensitively.
     */
    private static final String OFFER_TYPE_GOOGLEPLAY = "googleplay";
    private static final String OFFER_TYPE_AMAZON = "amazon";
    private static final String OFFER_TYPE_SAMSUNG = "samsung";
	
	/** Default cache expiry time for Offers (four hours) */
	public static Long DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS = 14400000L;
	
	/** Name of the offer */
	private String name;
	
	/** Server-side id for this app entity */
	private Long id;
	
	/** App Bundle ID of the offer target */
	private String targetBundleId;
	
	/** Offers splash image target URL */
	private String href;
	
	/** Offers splash image filename on server */
	private String imageName;
	
	/** Image for the offer */
	private String image;
	
	/**
	 * Encoded image bytes; readyToDisplay and getPurgableBitmap depend only on this field, not on
	 * image or imageName, and toString leaves it out.
	 */
	private byte[] bitmapData;
	
	/** Type of offer (one of the OFFER_TYPE_* constants) */
	private String type;
	
	/** HTML content if this offer is an html page */
	private String htmlPackage;

	/**
	 * Optional property - whether the Offer should be shown in an embedded Webview.
	 *
	 * A null value means this field is not set.
	 */
	private Boolean embeddedWebView;
	
	/**
	 * Server-supplied weight; within this class only its accessors and toString read it.
	 */
	private Double weightedPriority;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Offer{");
		sb.append("name='").append(name).append('\'');
		sb.append(", id=").append(id);
		sb.append(", targetBundleId='").append(targetBundleId).append('\'');
		sb.append(", href='").append(href).append('\'');
		sb.append(", imageName='").append(imageName).append('\'');
		sb.append(", image='").append(image).append('\'');
		sb.append(", type='").append(type).append('\'');
		sb.append(", htmlPackage='").append(htmlPackage).append('\'');
		sb.append(", embeddedWebView=").append(embeddedWebView);
		sb.append(", weightedPriority=").append(weightedPriority);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Returns now plus the default lifetime: 14,400,000 ms is 4 hours, so a call at 10:00 gives
	 * 14:00. The static field is not final, so a changed value applies to later calls.
	 */
	public Date defaultExpiryDate() {
		final Date date = new Date();
		date.setTime(date.getTime() + DEFAULT_OFFERS_CACHE_EXPIRATION_TIME_MILLIS);
		return date;
	}
	
	/**
	 * Throws IllegalStateException for a null or empty type; any other unmatched string, including
	 * a different case such as "GooglePlay", yields OFFER_TYPE_UNKNOWN instead of an error, while
	 * "googleplay" yields OFFER_TYPE_GOOGLEPLAY.
	 */
	public OfferType getOfferType() {
		if (this.type == null || this.type.isEmpty()) {
			throw new IllegalStateException("No offer type set");
		}
		OfferType ot = OfferType.OFFER_TYPE_UNKNOWN;

        if (type.equals(OFFER_TYPE_HREF)) {
            ot = OfferType.OFFER_TYPE_HREF;
        } else if (type.equals(OFFER_TYPE_INTERSTITIAL)) {
            ot = OfferType.OFFER_TYPE_INTERSTITIAL;
        } else if (type.equals(OFFER_TYPE_GOOGLEPLAY)) {
            ot = OfferType.OFFER_TYPE_GOOGLEPLAY;
        } else if (type.equals(OFFER_TYPE_AMAZON)) {
            ot = OfferType.OFFER_TYPE_AMAZON;
        } else if (type.equals(OFFER_TYPE_SAMSUNG)) {
            ot = OfferType.OFFER_TYPE_SAMSUNG;
        }

		return ot;
	}

    /**
     * OFFER_TYPE_UNKNOWN covers any non-empty type string that none of the wire constants match.
     */
    public enum OfferType {
        OFFER_TYPE_UNKNOWN,
        OFFER_TYPE_HREF,
        OFFER_TYPE_INTERSTITIAL,
        OFFER_TYPE_GOOGLEPLAY,
        OFFER_TYPE_AMAZON,
        OFFER_TYPE_SAMSUNG
    }

	public Long getId() {
		return id;
	}
	
	public String getTargetBundleId() {
		return targetBundleId;
	}

	public String getHref() {
		return href;
	}
	
	public String getImage() {
		return image;
	}
	
	public String getType() {
		return type;
	}

	public String getHtmlPackage() {
		return htmlPackage;
	}
	
	public String getName() {
		return name;
	}

	public String getImageName() {
		return imageName;
	}
	
	public Boolean getEmbeddedWebView() {
		return embeddedWebView;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setTargetBundleId(String targetBundleId) {
		this.targetBundleId = targetBundleId;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setHtmlPackage(String htmlPackage) {
		this.htmlPackage = htmlPackage;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setEmbeddedWebView(Boolean embeddedWebView) {
		this.embeddedWebView = embeddedWebView;
	}

	public byte[] getBitmapData() {
		return bitmapData;
	}

	public void setBitmapData(byte[] bitmapData) {
		this.bitmapData = bitmapData;
	}

	public Double getWeightedPriority() {
		return weightedPriority;
	}

	public void setWeightedPriority(Double weightedPriority) {
		this.weightedPriority = weightedPriority;
	}

	/**
	 * Decodes bitmapData into a new Bitmap on every call and returns null when there are no bytes
	 * or they cannot be decoded. inPurgeable and inInputShareable let the system drop the pixels
	 * under memory pressure and decode them again from the shared array; newer Android releases
	 * ignore both options.
	 */
	public Bitmap getPurgableBitmap() {
		Bitmap bitmap;
		if (bitmapData == null) {
			bitmap = null;
		} else {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, options);
		}
		return bitmap;
	}

	/**
	 * True exactly when bitmapData is non-null, so a zero-length array still counts as ready.
	 */
	public boolean readyToDisplay() {
		boolean ready = false;
		if (bitmapData != null)
			ready = true;
		return ready;
	}

	
}
