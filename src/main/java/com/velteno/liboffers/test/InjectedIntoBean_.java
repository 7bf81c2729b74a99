/*
 * Subclass of InjectedIntoBean that stores a context and fills the inherited injectedBean field
 * from it. The constructor and rebind both store the context and then run init_, so after rebind
 * the field holds a bean obtained for the new context. afterSetContentView_ is forwarded to the
 * injected bean only when the context is an Activity.
 */
package com.velteno.liboffers.test;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final
class InjectedIntoBean_
    extends InjectedIntoBean
{

    private Context context_;

    private InjectedIntoBean_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((InjectedBean_) injectedBean).afterSetContentView_();
        }
    }

    public View findViewById(int id) {
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        injectedBean = InjectedBean_.getInstance_(context_);
    }

    public static InjectedIntoBean_ getInstance_(Context context) {
        return new InjectedIntoBean_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
