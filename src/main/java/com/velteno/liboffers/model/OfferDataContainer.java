/*
 * Jackson-bound wrapper holding one OfferData under the "data" key and ignoring unknown JSON
 * properties.
 */
package com.velteno.liboffers.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferDataContainer {

    OfferData data;

	public OfferData getData() {
		return data;
	}

	public void setData(OfferData data) {
		this.data = data;
	}
}
