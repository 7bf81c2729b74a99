/*
 * Reads a raw resource through the bean's injected context and decodes the whole of it as a UTF-8
 * string.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.util.Log;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@EBean
public class ResourceUtils {

    @RootContext
    Context context;

    public String readRawResourceAsString(int resource) {
        String text = null;

        // The resource id must exist in this context's resources.
        InputStream is = context.getResources().openRawResource(resource);

        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(is);

                int byte1;

                // Copies one byte at a time until read returns -1 at end of stream. The buffered
                // wrapper keeps each read from going to the underlying stream.
                while ((byte1 = bis.read()) != -1) {
                    baos.write(byte1);
                }
                // Bytes are decoded only after the whole stream is read, so a multi-byte character
                // split across reads stays intact.
                text = new String(baos.toByteArray(), "UTF-8");
            } catch (Throwable t) {
                // On any read or decode failure the error is logged and text stays null, so
                // callers must handle a null result.
                Log.e("Offers", "Unable to read raw resource " + resource, t);
            } finally {
                if (bis != null) {
                    try {
                        // A failure while closing is ignored, so an already decoded result is
                        // still returned.
                        bis.close();
                    } catch (Throwable ignored) {
                    }
                }

            }
        }
        return text;
    }
}
