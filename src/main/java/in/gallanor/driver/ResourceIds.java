package in.gallanor.driver;

public abstract class ResourceIds {
	public static int resource_7f0d0037 = 2131558455;
	public static int resource_7f0d0038 = 2131558456;
	public static int resource_7f0d0039 = 2131558457;
	public static int resource_7f0d003a = 2131558458;
	public static int resource_7f0d003b = 2131558459;
	public static int resource_7f0d003c = 2131558460;
	public static int resource_7f0d003d = 2131558461;
	public static int resource_7f0d003e = 2131558462;
	public static int resource_7f0d003f = 2131558463;
	public static int resource_7f0d0040 = 2131558464;
	public static int resource_7f0d0041 = 2131558465;
	public static int resource_7f0d0042 = 2131558466;
	public static int resource_7f0d0043 = 2131558467;
	public static int resource_7f0d0044 = 2131558468;
	public static int resource_7f0d0045 = 2131558469;
	public static int resource_7f0d0046 = 2131558470;
	public static int resource_7f0d0047 = 2131558471;
	public static int resource_7f0d0049 = 2131558473;
	public static int resource_7f0d004a = 2131558474;
}
