/*
 * Singleton whose getValue returns the int from SdkInfo.flagB().
 */
package platform.flags;

import platform.SdkInfo;

public final class SdkFlagB
{
    public static final SdkFlagB INSTANCE = new SdkFlagB();
	
	public final int getValue()
	{
		return SdkInfo.flagB();
	}
}
