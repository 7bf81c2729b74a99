/*
 * Receives a Google Play services ResultCallback result and passes it to a native method that the
 * Mono runtime binds to a managed type. Registration happens once in the static initializer, and
 * construction activates the managed peer for exact instances. refList keeps objects referenced
 * from the managed side reachable until they are cleared.
 */
package vallavio.services.gamecenter.google;

public class LoadResultCallBack
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.google.android.gms.common.api.ResultCallback
{
	static final String __md_methods;
	static {
		__md_methods = 
			"n_onResult:(Lcom/google/android/gms/common/api/Result;)V:GetOnResult_Lcom_google_android_gms_common_api_Result_Handler:Android.Gms.Common.Apis.IResultCallbackInvoker, GooglePlayServicesLib\n" +
			"";
		mono.android.Runtime.register ("VallaVio.Services.GameCenter.Google.LoadResultCallBack, GameCenter.Google, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null", LoadResultCallBack.class, __md_methods);
	}


	public LoadResultCallBack () throws java.lang.Throwable
	{
		super ();
		if (getClass () == LoadResultCallBack.class)
			mono.android.TypeManager.Activate ("VallaVio.Services.GameCenter.Google.LoadResultCallBack, GameCenter.Google, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}

//Callback methods

	public void onResult (com.google.android.gms.common.api.Result p0)
	{
		// The Result is passed on as-is, with no type or null check on the Java side.
		n_onResult (p0);
	}

	private native void n_onResult (com.google.android.gms.common.api.Result p0);

	java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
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
