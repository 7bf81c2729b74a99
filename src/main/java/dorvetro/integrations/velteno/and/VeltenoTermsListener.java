/*
 * Receives the three age-verification callbacks of a terms listener interface and relays each one
 * to a managed peer, through a native method bound when the class loads. Constructing this exact
 * class activates the managed counterpart. monodroidAddReference and monodroidClearReferences
 * manage a lazily created list that keeps the referenced Java objects reachable.
 */
package dorvetro.integrations.velteno.and;

import com.velteno.libterms.TermsListener;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class VeltenoTermsListener
	implements
		IGCUserPeer,
		TermsListener
{
/** @hide */
	static final String __md_methods;
	static {
		__md_methods = 
			"n_ageVerificationCriteriaMet:()V:GetAgeVerificationCriteriaMetHandler:Com.Velteno.Libterms.ITermsListenerInvoker, VeltenoOffers.Android\n" +
			"n_ageVerificationCriteriaNotMet:()V:GetAgeVerificationCriteriaNotMetHandler:Com.Velteno.Libterms.ITermsListenerInvoker, VeltenoOffers.Android\n" +
			"n_ageVerificationPendingDialogDisplay:()V:GetAgeVerificationPendingDialogDisplayHandler:Com.Velteno.Libterms.ITermsListenerInvoker, VeltenoOffers.Android\n" +
			"";
		// An exception thrown here would fail class initialisation, so no instance could then be
		// created.
		mono.android.Runtime.register ("DorveTro.Integrations.Velteno.And.VeltenoTermsListener, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", VeltenoTermsListener.class, __md_methods);
	}


	public VeltenoTermsListener () throws java.lang.Throwable
	{
		super ();
		if (getClass () == VeltenoTermsListener.class)
			TypeManager.Activate ("DorveTro.Integrations.Velteno.And.VeltenoTermsListener, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	/**
	 * This method adds no state or checks of its own; the managed handler decides what the event
	 * means.
	 */
	public void ageVerificationCriteriaMet ()
	{
		n_ageVerificationCriteriaMet ();
	}

	private native void n_ageVerificationCriteriaMet ();


	public void ageVerificationCriteriaNotMet ()
	{
		n_ageVerificationCriteriaNotMet ();
	}

	private native void n_ageVerificationCriteriaNotMet ();


	public void ageVerificationPendingDialogDisplay ()
	{
		n_ageVerificationPendingDialogDisplay ();
	}

	private native void n_ageVerificationPendingDialogDisplay ();

	ArrayList refList;
	/**
	 * Duplicates are kept, so adding the same object twice stores two entries until the list is
	 * cleared.
	 */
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
