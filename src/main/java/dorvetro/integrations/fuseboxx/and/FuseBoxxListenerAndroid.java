/*
 * Forwards session, login, configuration, purchase and ad-availability callbacks from the Java
 * library to a managed peer on the Mono runtime. Loading the class registers the method table, and
 * a constructor of this exact class creates the managed counterpart. Each public callback then
 * hands its arguments unchanged to a native method that the registration binds to a managed
 * handler.
 */
package dorvetro.integrations.fuseboxx.and;

import com.fusepowered.util.FuseLoginError;
import com.fusepowered.util.FuseMessageCallback;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class FuseBoxxListenerAndroid
	extends FuseMessageCallback
	implements
		IGCUserPeer
{
/** @hide */
	static final String __md_methods;
	static {
		__md_methods = 
			"n_sessionStartReceived:()V:GetSessionStartReceivedHandler\n" +
			"n_sessionLoginError:(Lcom/fusepowered/util/FuseLoginError;)V:GetSessionLoginError_Lcom_fusepowered_util_FuseLoginError_Handler\n" +
			"n_gameConfigurationReceived:()V:GetGameConfigurationReceivedHandler\n" +
			"n_purchaseVerification:(ILjava/lang/String;Ljava/lang/String;)V:GetPurchaseVerification_ILjava_lang_String_Ljava_lang_String_Handler\n" +
			"n_adAvailabilityResponse:(II)V:GetAdAvailabilityResponse_IIHandler\n" +
			"";
		mono.android.Runtime.register ("DorveTro.Integrations.FuseBoxx.And.FuseBoxxListenerAndroid, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", FuseBoxxListenerAndroid.class, __md_methods);
	}


	public FuseBoxxListenerAndroid () throws java.lang.Throwable
	{
		super ();
		// The empty second argument tells the runtime to use the managed constructor that takes no
		// parameters.
		if (getClass () == FuseBoxxListenerAndroid.class)
			TypeManager.Activate ("DorveTro.Integrations.FuseBoxx.And.FuseBoxxListenerAndroid, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public FuseBoxxListenerAndroid (java.lang.String p0) throws java.lang.Throwable
	{
		super ();
		if (getClass () == FuseBoxxListenerAndroid.class)
			TypeManager.Activate ("DorveTro.Integrations.FuseBoxx.And.FuseBoxxListenerAndroid, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "System.String, mscorlib, Version=2.0.5.0, Culture=neutral, PublicKeyToken=7cec85d7bea7798e", this, new java.lang.Object[] { p0 });
	}


	public void sessionStartReceived ()
	{
		n_sessionStartReceived ();
	}

	private native void n_sessionStartReceived ();


	public void sessionLoginError (FuseLoginError p0)
	{
		n_sessionLoginError (p0);
	}

	private native void n_sessionLoginError (FuseLoginError p0);


	public void gameConfigurationReceived ()
	{
		n_gameConfigurationReceived ();
	}

	private native void n_gameConfigurationReceived ();


	/**
	 * The arguments cross to the managed side in the same order; nothing is checked or converted
	 * here.
	 */
	public void purchaseVerification (int p0, java.lang.String p1, java.lang.String p2)
	{
		n_purchaseVerification (p0, p1, p2);
	}

	private native void n_purchaseVerification (int p0, java.lang.String p1, java.lang.String p2);


	public void adAvailabilityResponse (int p0, int p1)
	{
		n_adAvailabilityResponse (p0, p1);
	}

	private native void n_adAvailabilityResponse (int p0, int p1);

	ArrayList refList;
	/**
	 * Creates the list on first use, then holds a strong Java reference to obj for as long as this
	 * object stays reachable.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated, and does nothing if no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
