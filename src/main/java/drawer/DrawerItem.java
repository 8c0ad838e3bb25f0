package drawer;

/**
 * One entry of the side drawer: its title and icon drawable id.
 */
public class DrawerItem {

	private final String title;
	private final int icon;

	public DrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
