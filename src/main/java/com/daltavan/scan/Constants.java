/*
 * Groups the app's broadcast action names, intent extra keys, the foreground notification id and
 * preference keys under nested interfaces. Fields declared in an interface are implicitly final,
 * so none of these values can be reassigned at run time.
 */
package com.daltavan.scan;

public class Constants
{
	public interface ACTION
	{
		public static String MCP_BROADCAST = "com.daltavan.mcp";
		public static String MCP_CHANGE = "com.daltavan.mcp.change";
		public static String MCP_RESUME = "com.daltavan.mcp.resume";

		public static String STARTFOREGROUND_ACTION = "com.daltavan.foregroundservice.action.startforeground";
		public static String STOPFOREGROUND_ACTION = "com.daltavan.foregroundservice.action.stopforeground";
		public static String START_ACTION = "com.daltavan.foregroundservice.action.start";
		public static String KILL_ACTION = "com.daltavan.foregroundservice.action.kill";
		public static String BUTTON_PUSH = "com.daltavan.foregroundservice.action.buttonPush";
		public static String PAUSE_ACTION = "com.daltavan.foregroundservice.action.pause";

		public static String SENSOR_CHANGE = "com.daltavan.sensor.change";
		public static String SENSOR_RESUME = "com.daltavan.sensor.resume";
		public static String SENSOR_START = "com.daltavan.sensor.start";
		public static String SENSOR_STOP = "com.daltavan.sensor.stop";

		public static String SENSOR_ROTATION = "com.daltavan.sensor.rotation";

		/**
		 * Bluetooth's constructor uses this as an extra key, with PHONE_BLUETOOTH_NEED_ON as its
		 * value, when the adapter is off.
		 */
		public static String BLUETOOTH_CHANGE = "com.daltavan.bluetooth.change";
		public static String PHONE_BLUETOOTH_NEED_ON = "com.daltavan.bluetooth_askEnable";
	}
	
	/**
	 * Action names used to show vehicle and module details.
	 */
	public interface SHOW_ACTION
	{
		public static String SHOW_BROADCAST = "com.daltavan.show";
		public static String SHOW_VIN = "com.daltavan.show.vin";
		public static String SHOW_STOCKNUMBER = "com.daltavan.show.stocknumber";
		public static String SHOW_MODULE = "com.daltavan.show.module";

	}

	/**
	 * Id for the foreground service's notification.
	 */
	public interface NOTIFICATION_ID
	{
		public static int FOREGROUND_SERVICE = 101;
	}

	/**
	 * Keys and values for storing whether pausing is enabled.
	 */
	public interface USER_PREFS
	{
		public static String PAUSE_STATUS = "com.daltavan.pauseStatus";
		public static String PAUSE_ENABLED = "com.daltavan.pauseStatus.enabled";
		public static String PAUSE_DISABLED = "com.daltavan.pauseStatus.disabled";
	}
}
