/*
 * Holds mutable static int resource ids for notification and duty messages, named by their use:
 * the status and offer channels, status texts, the offer and trip-update texts, the session-ended
 * and auto-offline messages, and the go-offline action. The last field, resource_7f0d004a, keeps
 * only its raw name.
 */
package in.gallanor.driver;

public abstract class ResourceIds {
	public static int autoOfflineMessage = 2131558455;
	public static int goOfflineAction = 2131558456;
	public static int offerChannelDescription = 2131558457;
	public static int offerChannelName = 2131558458;
	public static int offerFallbackText = 2131558459;
	public static int offerTitle = 2131558460;
	public static int sessionEndedMessage = 2131558461;
	public static int sessionEndedTitle = 2131558462;
	public static int statusChannelDescription = 2131558463;
	public static int statusChannelName = 2131558464;
	public static int statusGpsUnreliableText = 2131558465;
	public static int statusOnlineText = 2131558466;
	public static int statusOnlineTitle = 2131558467;
	public static int statusPingStaleText = 2131558468;
	public static int statusStoppingText = 2131558469;
	public static int statusWarningTitle = 2131558470;
	public static int tripUpdateText = 2131558471;
	public static int tripUpdateTitle = 2131558473;
	public static int resource_7f0d004a = 2131558474;
}
