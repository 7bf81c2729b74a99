/*
 * Receives Google Play services connection callbacks and passes each one, unchanged, to a native
 * method that the Mono runtime binds to a managed type. The static initializer registers the class
 * and its native-method table with mono.android.Runtime before any instance exists. The
 * constructor then activates the managed counterpart. refList holds Java objects that the managed
 * side asks to keep reachable until it clears them.
 */
package vallavio.services.gamecenter.google;

public class GoogleCallbackHandler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
		com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
		com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener
{
	static final String __md_methods;
	static {
		// Each newline-terminated entry maps a native method name and its JNI signature to a
		// handler and an invoker type. onConnectionFailed has only one entry because both
		// OnConnectionFailedListener interfaces share that signature and one Java method
		// implements them.
		__md_methods = 
			"n_onConnected:(Landroid/os/Bundle;)V:GetOnConnected_Landroid_os_Bundle_Handler:Android.Gms.Common.Apis.IGoogleApiClientConnectionCallbacksInvoker, GooglePlayServicesLib\n" +
			"n_onConnectionSuspended:(I)V:GetOnConnectionSuspended_IHandler:Android.Gms.Common.Apis.IGoogleApiClientConnectionCallbacksInvoker, GooglePlayServicesLib\n" +
			"n_onConnectionFailed:(Lcom/google/android/gms/common/ConnectionResult;)V:GetOnConnectionFailed_Lcom_google_android_gms_common_ConnectionResult_Handler:Android.Gms.Common.Apis.IGoogleApiClientOnConnectionFailedListenerInvoker, GooglePlayServicesLib\n" +
			"";
		mono.android.Runtime.register ("VallaVio.Services.GameCenter.Google.GoogleCallbackHandler, GameCenter.Google, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null", GoogleCallbackHandler.class, __md_methods);
	}


	public GoogleCallbackHandler () throws java.lang.Throwable
	{
		super ();
		// Activation is skipped for subclasses, so only an exact GoogleCallbackHandler instance
		// triggers it here.
		if (getClass () == GoogleCallbackHandler.class)
			mono.android.TypeManager.Activate ("VallaVio.Services.GameCenter.Google.GoogleCallbackHandler, GameCenter.Google, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}

//Callback methods

	public void onConnected (android.os.Bundle p0)
	{
		n_onConnected (p0);
	}

	private native void n_onConnected (android.os.Bundle p0);


	public void onConnectionSuspended (int p0)
	{
		n_onConnectionSuspended (p0);
	}

	private native void n_onConnectionSuspended (int p0);


	public void onConnectionFailed (com.google.android.gms.common.ConnectionResult p0)
	{
		n_onConnectionFailed (p0);
	}

	private native void n_onConnectionFailed (com.google.android.gms.common.ConnectionResult p0);

	java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference, so clearing before any add does
		// nothing.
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
