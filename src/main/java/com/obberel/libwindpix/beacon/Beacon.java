/*
 * Holds one sighted beacon's UUID as 32 hex digits, Major, Minor, signal reading and Power, and
 * turns them into printable ids and a rough distance.
 */
package com.obberel.libwindpix.beacon;

public class Beacon {
	
	public String UUID;
	public int Rssi=0;
	public int Major;
	public int Minor;
	public int Power;
	
	public String GetPrettyUUID(){
		return UUID.substring(0, 8) + "-" + UUID.substring(8, 12) + "-" + UUID.substring(12, 16) + "-" + UUID.substring(16, 20) + "-" + UUID.substring(20, 32);
	}
	
	public String GetEntireUUID(){
		return UUID + IntToHex(Major) + IntToHex(Minor);
	}
	
	public float GetDistance(){
		float Distance=-1;
		
		if(Rssi!=0){
			// Rssi 0 means no reading and yields -1; otherwise, with Rssi -59 and Power -59 the
			// ratio is 1.0, the second branch gives 1.01076, and rounding leaves 1.01.
			double RatioDB = Rssi * 1.0 / Power;
			double RatioLinear;
			
			if (RatioDB < 1.0) {
				RatioLinear = Math.pow(RatioDB, 10.0);
			} else {
				RatioLinear = 0.89976 * Math.pow(RatioDB, 7.7095) + 0.111;
			}
			Distance = Math.round(RatioLinear * 100.0) / 100.0F;
		}
		
		return Distance;
	}
	
	static public Beacon parseHEX(byte[] Adv){
		return null;
	}
	
	public static String byteArrayToHex(byte[] a) {
		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
	
	public String IntToHex(int Value) {
		// Setting bit 16 forces five hex digits, and dropping the first keeps four zero-padded
		// ones: 10 becomes "1000a", then "000a".
		return Integer.toHexString(0x10000 | Value).substring(1);
	}
}
