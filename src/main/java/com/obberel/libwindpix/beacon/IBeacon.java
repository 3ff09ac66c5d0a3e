/*
 * Parses a raw advertisement into an IBeacon when it is at least 30 bytes long and has fixed
 * values at offsets 0, 1, 4 and 7; otherwise it returns null.
 */
package com.obberel.libwindpix.beacon;

import java.util.Arrays;

public class IBeacon extends Beacon {
	
	static public final int ADV_PREFIX_LENGTH = 9;
	static public final int ADV_UUID_LENGTH = 16;
	
	static public IBeacon parseHEX(byte[] Adv){
		IBeacon Beacon;
		if (Adv != null && Adv.length >= ADV_PREFIX_LENGTH+ADV_UUID_LENGTH+5
				&& Adv[0] == 0x2 && Adv[1] == 0x1 && Adv[4] == -1  && Adv[7] == 0x2) {
			Beacon = new IBeacon();
			Beacon.UUID = byteArrayToHex(Arrays.copyOfRange(Adv, ADV_PREFIX_LENGTH, ADV_PREFIX_LENGTH+ADV_UUID_LENGTH));
			int LastUUIDByte = ADV_PREFIX_LENGTH+ADV_UUID_LENGTH;
			// Masking drops sign extension, so bytes 0x80 and 0x01 give 32769; Power stays a
			// signed byte.
			Beacon.Major = (0xFF00 & (Adv[LastUUIDByte] << 8)) | (0xFF & (Adv[LastUUIDByte+1]));
			Beacon.Minor = (0xFF00 & (Adv[LastUUIDByte+2] << 8)) | (0xFF & (Adv[LastUUIDByte+3]));
			Beacon.Power = Adv[LastUUIDByte+4];
		}
		else
			Beacon=null;
		return Beacon;
	}
}
