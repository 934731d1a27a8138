/*
 * Singleton whose getValue returns the int from SdkInfo.flagA().
 */
package platform.flags;

import platform.SdkInfo;

public final class SdkFlagA
{
    public static final SdkFlagA INSTANCE = new SdkFlagA();
	
	public final int getValue()
	{
		return SdkInfo.flagA();
	}

}
