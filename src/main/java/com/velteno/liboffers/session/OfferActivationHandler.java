/*
 * Contract for activating an offer with a details map, taking an AnalyticsPoster, and reporting
 * whether activation needs no dialog or an open-URL dialog.
 */
package com.velteno.liboffers.session;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;

import java.util.HashMap;

public interface OfferActivationHandler {

    void setAnalyticsPoster(AnalyticsPoster poster);
	void activateOffer(Offer offer, HashMap<String, Object> detailsDictionary);

    public enum DialogType {
        DIALOG_TYPE_NOT_REQUIRED,
        DIALOG_TYPE_OPEN_URL
    }

    DialogType isDialogRequiredForOffer(Offer offer);
}
