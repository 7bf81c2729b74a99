/*
 * Implements an offer-session listener interface by passing each of its four no-argument callbacks
 * to a managed peer. The static block registers the native methods that carry these calls with the
 * Mono runtime. The single constructor activates the managed peer, and refList holds Java
 * references for the runtime.
 */
package dorvetro.integrations.velteno.and;

import com.velteno.liboffers.OfferSessionListener;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class VeltenoOffersListener
	implements
		IGCUserPeer,
		OfferSessionListener
{
/** @hide */
	static final String __md_methods;
	static {
		// These entries carry a fourth colon-separated field that names the managed invoker type,
		// where each handler getter is found, because these methods come from an implemented
		// interface rather than a superclass.
		__md_methods = 
			"n_offersClosed:()V:GetOffersClosedHandler:Com.Velteno.Liboffers.IOfferSessionListenerInvoker, VeltenoOffers.Android\n" +
			"n_offersReleased:()V:GetOffersReleasedHandler:Com.Velteno.Liboffers.IOfferSessionListenerInvoker, VeltenoOffers.Android\n" +
			"n_pauseDrawing:()V:GetPauseDrawingHandler:Com.Velteno.Liboffers.IOfferSessionListenerInvoker, VeltenoOffers.Android\n" +
			"n_restartDrawing:()V:GetRestartDrawingHandler:Com.Velteno.Liboffers.IOfferSessionListenerInvoker, VeltenoOffers.Android\n" +
			"";
		mono.android.Runtime.register ("DorveTro.Integrations.Velteno.And.VeltenoOffersListener, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", VeltenoOffersListener.class, __md_methods);
	}


	public VeltenoOffersListener () throws java.lang.Throwable
	{
		super ();
		// Here super() is the Object constructor, and activating with an empty signature selects
		// the parameterless managed constructor.
		if (getClass () == VeltenoOffersListener.class)
			TypeManager.Activate ("DorveTro.Integrations.Velteno.And.VeltenoOffersListener, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public void offersClosed ()
	{
		n_offersClosed ();
	}

	private native void n_offersClosed ();


	public void offersReleased ()
	{
		n_offersReleased ();
	}

	private native void n_offersReleased ();


	public void pauseDrawing ()
	{
		n_pauseDrawing ();
	}

	private native void n_pauseDrawing ();


	public void restartDrawing ()
	{
		n_restartDrawing ();
	}

	private native void n_restartDrawing ();

	ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
