/*
 * Forwards the tracking SDK's request-sent callbacks (success, error, tracking disabled) to
 * managed handlers through native methods. The static initializer registers those methods with
 * mono.android.Runtime, and the constructor activates the managed peer. The refList methods keep
 * Java objects alive on behalf of that peer.
 */
package dorvetro.integrations.uatracking;

public class NanigansListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.nanigans.android.sdk.RequestSentListener
{
	static final String __md_methods;
	static {
		// Each line maps a native method to its JNI signature, its handler getter and the managed
		// invoker type; a blank trailing entry ends the table.
		__md_methods = 
			"n_onError:(Ljava/lang/String;ILjava/lang/String;)V:GetOnError_Ljava_lang_String_ILjava_lang_String_Handler:Com.Nanigans.Android.Sdk.IRequestSentListenerInvoker, Nanigans.Android\n" +
			"n_onSuccess:(Ljava/lang/String;)V:GetOnSuccess_Ljava_lang_String_Handler:Com.Nanigans.Android.Sdk.IRequestSentListenerInvoker, Nanigans.Android\n" +
			"n_onTrackingDisabled:(Ljava/lang/String;)V:GetOnTrackingDisabled_Ljava_lang_String_Handler:Com.Nanigans.Android.Sdk.IRequestSentListenerInvoker, Nanigans.Android\n" +
			"";
		mono.android.Runtime.register ("DorveTro.Integrations.UATracking.NanigansListener, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", NanigansListener.class, __md_methods);
	}
	
	
	public NanigansListener ()
		throws java.lang.Throwable
	{
		super ();
		// Activation only happens when this exact class is being constructed, not a subclass.
		if (getClass () == NanigansListener.class)
			mono.android.TypeManager.Activate ("DorveTro.Integrations.UATracking.NanigansListener, HeroPop.Android.Google, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onError (java.lang.String p0, int p1, java.lang.String p2)
	{
		// Arguments are passed straight through with no checks, so null strings reach the managed
		// handler unchanged.
		n_onError (p0, p1, p2);
	}
	
	private native void n_onError (java.lang.String p0, int p1, java.lang.String p2);
	
	
	public void onSuccess (java.lang.String p0)
	{
		n_onSuccess (p0);
	}
	
	private native void n_onSuccess (java.lang.String p0);
	
	
	public void onTrackingDisabled (java.lang.String p0)
	{
		n_onTrackingDisabled (p0);
	}
	
	private native void n_onTrackingDisabled (java.lang.String p0);
	
	java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, and duplicate objects are stored again rather than
		// merged.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
