package com.velteno.liboffers.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** The conversion tracker's answer to a start event: the id of the app the user came from. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionResponse {

    private String sourceId;

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
