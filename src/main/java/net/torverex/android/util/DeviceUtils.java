/*
 * Static helpers that read device facts from Android system services and the Java network APIs:
 * screen metrics, storage state, active network type, an identifier built from telephony and
 * settings IDs, and MAC and IP addresses. The methods hold no state; only getLocalMacAddressFromIp
 * calls another, looking up the interface that owns the address getLocalIpAddress returns. Most
 * failures are caught and printed, so callers get false, null or a constant rather than an
 * exception.
 */
package net.torverex.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

public class DeviceUtils {

	public static class ScreenInfo {
		public int width;
		public int height;
		public float density;
		public int densityDPI;
		public double diagonalPixels;
		public double screenSizeCm;
		/**
		 * 屏幕宽度（以厘米为单位）
		 */
		public double widthCM;
		/**
		 * 屏幕高度（以厘米为单位）
		 */
		public double heightCM;
		/**
		 * 每厘米有多少像素
		 */
		public float densityDPCM;
	}

	public static ScreenInfo getScreenInfo(Context context) {
		ScreenInfo scrInfo = new ScreenInfo();
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		scrInfo.width = dm.widthPixels;
		scrInfo.height = dm.heightPixels;
		scrInfo.density = dm.density;
		scrInfo.densityDPI = dm.densityDpi;
		// 屏幕尺寸
		scrInfo.diagonalPixels = Math.sqrt(Math.pow(scrInfo.width, 2)
				+ Math.pow(scrInfo.height, 2));
		// Divides diagonal pixels by 160 times density, with no 2.54 factor as widthCM has;
		// 1080x1920 at density 3.0 gives a diagonal of about 2202.9 pixels and a result of about
		// 4.59.
		scrInfo.screenSizeCm = scrInfo.diagonalPixels
				/ (160 * scrInfo.density);

		// Pixels over 160 times density gives inches, then times 2.54 gives centimetres: 1080
		// pixels at density 3.0 gives 1080 / 480 = 2.25, then 5.715.
		scrInfo.widthCM = scrInfo.width / (160 * scrInfo.density) * 2.54d;
		scrInfo.heightCM = scrInfo.height / (160 * scrInfo.density) * 2.54d;
		// Uses the reported densityDpi rather than the density float, so 480 dpi gives about
		// 188.98 pixels per centimetre.
		scrInfo.densityDPCM = scrInfo.densityDPI / 2.54f;
		return scrInfo;
	}

	/**
	 * 判断SD卡
	 * 
	 * @return
	 */
	public static boolean hasSdCard() {
		boolean result = false;
		try {
			// Only the fully mounted state counts; any other state, or an exception, leaves the
			// result false.
			result = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static final int NET_STATE_NONE = -1;
	public static final int NET_STATE_WIFI = 1;
	public static final int NET_STATE_CMWAP = 2;
	public static final int NET_STATE_CMNET = 3;

	/**
	 * 获取网络状态
	 * 
	 * @return
	 */
	public static int getAPNType(Context context) {
		int netType = NET_STATE_NONE;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null)
			return netType;
		int nType = networkInfo.getType();

		if (nType == ConnectivityManager.TYPE_MOBILE) {
			// Mobile links whose extra info equals cmnet ignoring case map to NET_STATE_CMNET, and
			// every other mobile link, including null extra info, to NET_STATE_CMWAP; types that
			// are neither mobile nor Wi-Fi stay NET_STATE_NONE.
			if ("cmnet".equalsIgnoreCase(networkInfo.getExtraInfo()))
				netType = NET_STATE_CMNET;
			else
				netType = NET_STATE_CMWAP;
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NET_STATE_WIFI;
		}
		return netType;
	}

	/**
	 * 得到设备唯一ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getUniqueID(Context context) {
		String imei;
		String simSerialNumber;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		imei = tm.getDeviceId();
		simSerialNumber = tm.getSimSerialNumber();
		String androidId = Settings.Secure.getString(context
				.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// A missing IMEI, SIM serial or ANDROID_ID hashes as the text "null". The high 64 bits
		// come from the ANDROID_ID hash. The low 64 bits are the IMEI hash shifted up 32 bits,
		// ORed with the SIM serial hash taken as an unsigned 32-bit value.
		UUID deviceUuid = new UUID(String.valueOf(androidId).hashCode(), ((long) String.valueOf(imei).hashCode() << 32)
				| (String.valueOf(simSerialNumber).hashCode() & 0xffffffffL));
		return deviceUuid.toString();
	}

	public static String getWifiMac(Context context) {
		WifiManager wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wfInfo = wfManager.getConnectionInfo();
		// Empty string only when there is no connection info; otherwise getMacAddress is passed
		// through as is.
		return wfInfo == null ? "" : wfInfo.getMacAddress();
	}

	/**
	 * 根据IP地址获取MAC地址
	 * 
	 * @return
	 */
	public static String getLocalMacAddressFromIp(Context context) {
		String macStr = null;
		try {
			String ip = getLocalIpAddress();
			// getByInetAddress returns null when no interface owns the address; the exception that
			// follows is caught and null is returned.
			NetworkInterface nei = NetworkInterface
					.getByInetAddress(InetAddress.getByName(ip));
			byte[] mac = nei.getHardwareAddress();
			if (mac != null) {
				StringBuffer buf = new StringBuffer();
				// Bytes are masked to 0..255 and joined with colons, without zero padding, so
				// bytes 0x0a, 0x05 give a:5.
				for (int i = 0; i < mac.length - 1; i++) {
					buf.append(Integer.toHexString(mac[i] & 0xff)).append(":");
				}
				buf.append(Integer.toHexString(mac[mac.length - 1] & 0xff));
				macStr = buf.toString();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return macStr;
	}

	/**
	 * 获取IP地址
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// The first address in enumeration order that is neither loopback nor
					// link-local wins, whether IPv4 or IPv6; null when none matches or enumeration
					// fails.
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 通过读取 /sys/class/net/wlan0/address 获取MAC地址
	 * 
	 * @return
	 */
	public static String getWlan0Mac() {
		String macSerial = null;
		String str = "";
		try {
			Process pp = Runtime.getRuntime().exec(
					"cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			// Stops after one read: a non-null line is trimmed and breaks out, and a null line
			// ends the loop with macSerial still null.
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return macSerial;
	}
}
