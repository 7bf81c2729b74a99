/*
 * Downloads an offer's image bytes on a background thread, attempting up to twice, then posts the
 * outcome to the result handler on the main thread. The bytes are stored into the Offer itself
 * through setBitmapData. The handler reads them from the same object, always with updateCache set
 * to true.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.OffersLog;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;

@EBean
public class OfferImageDataClientImpl implements OfferImageDataClient {

    @RootContext
    Context context;

    @Background
    public void downloadImageDataForOffer(final Offer offer, OfferImageDataClientResultHandler resultHandler) {
        // A second attempt is made only if the first one returned false or threw.
        boolean success = false;
        try {
            success = doDownloadImageDataForOffer(offer);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error downloading image data for offer - " + t.getLocalizedMessage());
            t.printStackTrace();
        }
        if (success == false) {
            try {
                success = doDownloadImageDataForOffer(offer);
            } catch (Throwable t) {
                OffersLog.e("Offers", "Error downloading image data for offer on retry - " + t.getLocalizedMessage());
                t.printStackTrace();
            }
        }
        // At this point we should have data set in the input offer, or we have failed.
        try {
            OffersLog.d("Offers", "Informing handler of image download finished");
            final boolean finalSuccess = success;
            // Posting to the main looper makes the handler's listener callbacks run on the UI
            // thread.
            Handler mainHandler = new Handler(context.getMainLooper());
            final OfferImageDataClientResultHandler finalHandler = resultHandler;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    finalHandler.downloadFinished(finalSuccess, offer, true);
                }
            };
            mainHandler.post(runnable);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error occurred whilst calling downloadFinished - " + t.getLocalizedMessage());
            t.printStackTrace();
        }
    }

    /**
     * Throws InvalidParameterException for a null offer, an empty image or a malformed URL.
     * IOException from openConnection propagates. Read errors are caught, and the method returns
     * false.
     */
    private boolean doDownloadImageDataForOffer(Offer offer) throws IOException {
        if (offer == null) {
            throw new InvalidParameterException("Null offer");
        }
        if (offer.getImage() == null || offer.getImage().isEmpty()) {
             throw new InvalidParameterException("No image name (url) supplied");
        }
        // Get the data...
        URL url = null;
        try {
            url = new URL(offer.getImage());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new InvalidParameterException("Invalid URL in offer data " + offer.getImageName());
        }
        URLConnection connection = url.openConnection();
        // This is -1 when the server gives no length, in which case the loop reads until end of
        // stream.
        int length = connection.getContentLength();
        byte[] buffer = null;
        DataInputStream dis = null;
        boolean success = false;
        try {
            dis = new DataInputStream(connection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int total = 0;
            while (length < 0 || total < length) {
                // Reads are capped so they never pass the declared length. For example, a length
                // of 20000 reads at most 8192, 8192, then 3616 bytes.
                int toRead = length < 0 ? chunk.length : Math.min(chunk.length, length - total);
                int read = dis.read(chunk, 0, toRead);
                if (read == -1) break;
                out.write(chunk, 0, read);
                total += read;
            }
            // The stream ended early, so the EOFException is caught below and the method returns
            // false.
            if (length >= 0 && total < length) {
                throw new EOFException();
            }
            buffer = out.toByteArray();
            success = true;
        } catch (IOException e) {
            OffersLog.e("Offers", "Error reading stream");
        } finally {
            if (dis != null) {
                try { dis.close(); } catch (Throwable t) {}
            }
        }
        // Bitmap data is set only on success, so a failed attempt leaves the offer's existing data
        // in place.
        if (success) {
            offer.setBitmapData(buffer);
        }
        return success;
    }
}
