package in.gallanor.driver;

public abstract class DrawableIds {
	public static int drawableId = 2131165303;
}
