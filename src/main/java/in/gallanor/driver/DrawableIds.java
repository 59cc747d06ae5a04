/*
 * Holds one mutable static int id for the notification icon.
 */
package in.gallanor.driver;

public abstract class DrawableIds {
	public static int notificationIcon = 2131165303;
}
