/*
 * Bridges the SDK's rewarded-video listener callbacks into Mono managed code. The static block
 * registers the native method table with mono.android.Runtime before any instance exists, and the
 * constructor then binds each new object to its managed counterpart. Every public callback
 * forwards its arguments unchanged to a matching native method. The IGCUserPeer methods keep a
 * list of Java objects reachable for as long as this peer holds them.
 */
package dorvetro.integrations.supersonic;

public class RewardedVideoDelegate
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.supersonicads.sdk.listeners.OnRewardedVideoListener
{
	/**
	 * Newline-separated registration table whose entries each carry four colon-separated parts:
	 * native method name, JNI signature, handler getter name, and the managed invoker type with
	 * its assembly.
	 */
	static final String __md_methods;
	static {
		__md_methods = 
			"n_onRVAdClosed:()V:GetOnRVAdClosedHandler:Com.Supersonicads.Sdk.Listeners.IOnRewardedVideoListenerInvoker, Supersonic.Android\n" +
			"n_onRVAdCredited:(I)V:GetOnRVAdCredited_IHandler:Com.Supersonicads.Sdk.Listeners.IOnRewardedVideoListenerInvoker, Supersonic.Android\n" +
			"n_onRVGeneric:(Ljava/lang/String;Ljava/lang/String;)V:GetOnRVGeneric_Ljava_lang_String_Ljava_lang_String_Handler:Com.Supersonicads.Sdk.Listeners.IOnRewardedVideoListenerInvoker, Supersonic.Android\n" +
			"n_onRVInitFail:(Ljava/lang/String;)V:GetOnRVInitFail_Ljava_lang_String_Handler:Com.Supersonicads.Sdk.Listeners.IOnRewardedVideoListenerInvoker, Supersonic.Android\n" +
			"n_onRVInitSuccess:(Lcom/supersonicads/sdk/data/AdUnitsReady;)V:GetOnRVInitSuccess_Lcom_supersonicads_sdk_data_AdUnitsReady_Handler:Com.Supersonicads.Sdk.Listeners.IOnRewardedVideoListenerInvoker, Supersonic.Android\n" +
			"n_onRVNoMoreOffers:()V:GetOnRVNoMoreOffersHandler:Com.Supersonicads.Sdk.Listeners.IOnRewardedVideoListenerInvoker, Supersonic.Android\n" +
			"";
		// Must run in the static initializer so that the native methods are bound before any
		// callback can reach them.
		mono.android.Runtime.register ("DorveTro.Integrations.Supersonic.RewardedVideoDelegate, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", RewardedVideoDelegate.class, __md_methods);
	}
	
	
	public RewardedVideoDelegate ()
		throws java.lang.Throwable
	{
		super ();
		// Skipped for subclasses, so a subclass is not activated under this class's managed type
		// name.
		if (getClass () == RewardedVideoDelegate.class)
			mono.android.TypeManager.Activate ("DorveTro.Integrations.Supersonic.RewardedVideoDelegate, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onRVAdClosed ()
	{
		n_onRVAdClosed ();
	}
	
	private native void n_onRVAdClosed ();
	
	
	public void onRVAdCredited (int p0)
	{
		n_onRVAdCredited (p0);
	}
	
	private native void n_onRVAdCredited (int p0);
	
	
	public void onRVGeneric (java.lang.String p0, java.lang.String p1)
	{
		n_onRVGeneric (p0, p1);
	}
	
	private native void n_onRVGeneric (java.lang.String p0, java.lang.String p1);
	
	
	public void onRVInitFail (java.lang.String p0)
	{
		n_onRVInitFail (p0);
	}
	
	private native void n_onRVInitFail (java.lang.String p0);
	
	
	public void onRVInitSuccess (com.supersonicads.sdk.data.AdUnitsReady p0)
	{
		n_onRVInitSuccess (p0);
	}
	
	private native void n_onRVInitSuccess (com.supersonicads.sdk.data.AdUnitsReady p0);
	
	
	public void onRVNoMoreOffers ()
	{
		n_onRVNoMoreOffers ();
	}
	
	private native void n_onRVNoMoreOffers ();
	
	/**
	 * Holds strong Java references for the managed side; it stays null until the first
	 * monodroidAddReference call.
	 */
	java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily, so peers that never receive a reference allocate no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Does nothing when no reference was ever added; otherwise the list is emptied but kept
		// for reuse.
		if (refList != null)
			refList.clear ();
	}
}
