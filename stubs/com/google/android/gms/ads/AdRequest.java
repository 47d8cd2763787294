// Stand-in for the ad SDK's request, not the real SDK: the builder takes what MainActivity sets
// and the request goes nowhere.
package com.google.android.gms.ads;

public class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "emulator";


	public static class Builder
	{
		public Builder addTestDevice(String deviceId)
		{
			return this;
		}


		public Builder setRequestAgent(String agent)
		{
			return this;
		}


		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
