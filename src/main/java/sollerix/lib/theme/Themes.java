/*
 * Lists the bundled render themes as ThemeFile values for the map renderer, each constant mapping
 * a display name and a key to the asset themes/<key>.xml. fromString turns a stored key back into
 * a constant, and get chooses which constants are offered depending on an unlock flag. Menu
 * callbacks and resource providers are not supported: the getters return null and the setters do
 * nothing.
 */
package sollerix.lib.theme;

import java.io.InputStream;

import org.oscim.backend.AssetAdapter;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlThemeResourceProvider;

public enum Themes implements ThemeFile {
	/**
	 * Arguments are display name, key, Mapsforge flag and Sollerix flag; SOLLERIX is the only
	 * constant with the Sollerix flag set.
	 */
	SOLLERIX("Sollerix", "sollerix", false, true),
	DEFAULT("Default", "default", false, false),
	OSMARENDER("OsmaRender", "osmarender", false, false),
	TRONRENDER("TronRender", "tronrender", false, false),
	NEWTRON("Newtron", "newtron", false, false),
	OSMGRAY("OsmaGray", "osmagray", false, false);

	private final String name;

	public String getName() {
		return name;
	}

	private final String key;

	public String getKey() {
		return key;
	}

	/**
	 * Matches the key exactly and case-sensitively; null, empty or unknown input gives DEFAULT, so
	 * "osmarender" yields OSMARENDER but "OsmaRender" yields DEFAULT.
	 */
	public static Themes fromString(String theme) {
		if (theme == null || theme.length() == 0) {
			return DEFAULT;
		}

		for (Themes t : values()) {
			if (t.key.equals(theme)) {
				return t;
			}
		}

		return DEFAULT;
	}

	private Themes(String themeName, String key, boolean isMapsforgeTheme, boolean isSollerix) {
		this.name = themeName;
		this.key = key;
		// The key also names the asset, so NEWTRON reads themes/newtron.xml.
		this.path = "themes/" + key + ".xml";
		this.isMapsforgeTheme = isMapsforgeTheme;
		this.sollerix = isSollerix;
	}

	/**
	 * Unlocked returns only SOLLERIX; otherwise every theme except the first declared constant, so
	 * SOLLERIX must stay first.
	 */
	public static Themes[] get(boolean isUnlocked) {
		if (isUnlocked) {
			return new Themes[] { Themes.SOLLERIX };
		}
		
		Themes[] _values = values();
		// Copies constants 1 to n-1 into an array one shorter, keeping declaration order.
		Themes[] values = new Themes[_values.length - 1];

		for (int i = 1; i < _values.length; i++) {
			values[i - 1] = _values[i];
		}

		return values;
	}

	private final String path;
	private final boolean isMapsforgeTheme;
	private final boolean sollerix;

	@Override
	public String getRelativePathPrefix() {
		return "";
	}

	@Override
	public InputStream getRenderThemeAsStream() throws IRenderTheme.ThemeException {
		// Opens the asset through AssetAdapter on each call.
		return AssetAdapter.readFileAsStream(path);
	}

	@Override
	public boolean isMapsforgeTheme() {
		return this.isMapsforgeTheme;
	}

	/**
	 * Ignored: isMapsforgeTheme keeps the value given to the constructor.
	 */
	@Override
	public void setMapsforgeTheme(boolean isMapsforgeTheme) {
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return null;
	}

	@Override
	public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
	}

	@Override
	public XmlThemeResourceProvider getResourceProvider() {
		return null;
	}

	@Override
	public void setResourceProvider(XmlThemeResourceProvider resourceProvider) {
	}

	public boolean isSollerix() {
		return this.sollerix;
	}	

}
