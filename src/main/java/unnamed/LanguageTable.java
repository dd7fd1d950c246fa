/*
 * Three parallel arrays of supported languages; one index selects the code, the display name and
 * the id.
 */
package unnamed;

public final class LanguageTable {

    public static final String[] langCodes = new String[]{"en", "es", "ptbr"};

    public static final String langNames[] = new String[]{"English", "Espa\361ol", "Portugu\352s"};


    public static final int[] langIds = new int[] { -101, -102, -103 };

}
