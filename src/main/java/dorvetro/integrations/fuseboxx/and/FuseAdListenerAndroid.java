/*
 * Passes ad events from the Java ad library to a managed peer object on the Mono runtime. Loading
 * the class registers a method table that binds each private native method to a managed handler.
 * Each constructor of this exact class then creates the managed counterpart. Every public callback
 * hands its arguments unchanged to its native method, and refList keeps Java objects reachable on
 * the runtime's behalf.
 */
package dorvetro.integrations.fuseboxx.and;

import com.fusepowered.util.FuseAdCallback;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class FuseAdListenerAndroid
	extends FuseAdCallback
	implements
		IGCUserPeer
{
/** @hide */
	static final String __md_methods;
	static {
		// Each line holds a Java method name, its JNI signature and a managed handler getter,
		// separated by colons; for example, (II)V means two int arguments and no return value.
		__md_methods = 
			"n_rewardedVideoCompleted:(Ljava/lang/String;)V:GetRewardedVideoCompleted_Ljava_lang_String_Handler\n" +
			"n_adWillLeaveApp:()V:GetAdWillLeaveAppHandler\n" +
			"n_adFailedToLoad:()V:GetAdFailedToLoadHandler\n" +
			"n_adDisplayed:()V:GetAdDisplayedHandler\n" +
			"n_adClicked:()V:GetAdClickedHandler\n" +
			"n_adWillClose:()V:GetAdWillCloseHandler\n" +
			"n_adAvailabilityResponse:(II)V:GetAdAvailabilityResponse_IIHandler\n" +
			"";
		// This runs once, when the class loads, so the native methods below are bound before any
		// instance can exist or receive a callback.
		mono.android.Runtime.register ("DorveTro.Integrations.FuseBoxx.And.FuseAdListenerAndroid, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", FuseAdListenerAndroid.class, __md_methods);
	}


	public FuseAdListenerAndroid () throws java.lang.Throwable
	{
		super ();
		// Only the exact class activates its managed peer; a subclass skips this step so that its
		// own constructor can activate the matching managed type.
		if (getClass () == FuseAdListenerAndroid.class)
			TypeManager.Activate ("DorveTro.Integrations.FuseBoxx.And.FuseAdListenerAndroid, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	public FuseAdListenerAndroid (java.lang.String p0) throws java.lang.Throwable
	{
		super ();
		// p0 is not passed to the superclass; it reaches only the managed constructor, whose
		// parameter type the second argument names.
		if (getClass () == FuseAdListenerAndroid.class)
			TypeManager.Activate ("DorveTro.Integrations.FuseBoxx.And.FuseAdListenerAndroid, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "System.String, mscorlib, Version=2.0.5.0, Culture=neutral, PublicKeyToken=7cec85d7bea7798e", this, new java.lang.Object[] { p0 });
	}


	public void rewardedVideoCompleted (java.lang.String p0)
	{
		n_rewardedVideoCompleted (p0);
	}

	private native void n_rewardedVideoCompleted (java.lang.String p0);


	public void adWillLeaveApp ()
	{
		n_adWillLeaveApp ();
	}

	private native void n_adWillLeaveApp ();


	public void adFailedToLoad ()
	{
		n_adFailedToLoad ();
	}

	private native void n_adFailedToLoad ();


	public void adDisplayed ()
	{
		n_adDisplayed ();
	}

	private native void n_adDisplayed ();


	public void adClicked ()
	{
		n_adClicked ();
	}

	private native void n_adClicked ();


	public void adWillClose ()
	{
		n_adWillClose ();
	}

	private native void n_adWillClose ();


	public void adAvailabilityResponse (int p0, int p1)
	{
		n_adAvailabilityResponse (p0, p1);
	}

	private native void n_adAvailabilityResponse (int p0, int p1);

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
