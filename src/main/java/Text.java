import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Game texts of the current language, read from /Text/<code>.txt.
 * One entry a line: <id>=<text> (UTF-8, any order, '#' starts a comment line).
 */
public class Text {

    public static final String[] LANG_CODES = { "en" };
    public static final String[] LANG_NAMES = { "English" };

    // "you won the cup" message of each world
    public static final int[] End = { 201, 202, 203, 204 };
    // cup names, one per world
    public static final int[] CUPS = { 46, 47, 48, 49 };
    // kart names [character][kart]; the four ghosts share theirs
    public static final int[][] kartNames = {
        { 100, 101, 102 },    // Pac-Man
        { 103, 104, 105 },    // Dig Dug
        { 106, 107, 108 },    // The Prince
        { 109, 110, 111 },    // Ichigo
        { 112, 113, 114 },    // Galaga Ship
        { 115, 116, 117 },    // Mr. Driller
        { 118, 119, 120 },    // Blinky
        { 118, 119, 120 },    // Pinky
        { 118, 119, 120 },    // Inky
        { 118, 119, 120 }     // Clyde
    };
    // task of each mission (Stats.missionData order)
    public static final int[] Mission_summary = {
        284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295
    };

    private static String[] m_Texts = new String[0];
    private static int m_Lang = -1;

    public static String getText(int id) {
        if (id < 0 || id >= m_Texts.length || m_Texts[id] == null) {
            return "";
        }
        return m_Texts[id];
    }

    /** Loads the texts of language lang (an index of LANG_CODES; English if out of range). */
    public static void load(int lang) {
        if (lang < 0 || lang >= LANG_CODES.length) {
            lang = 0;
        }
        if (lang == m_Lang) {
            return;
        }
        String data;
        try {
            InputStream is = Text.class.getResourceAsStream("/Text/" + LANG_CODES[lang] + ".txt");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            is.close();
            data = new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println("Error: Unable to load texts " + LANG_CODES[lang]);
            return;
        }

        // parse the lines
        Vector ids = new Vector();
        Vector texts = new Vector();
        int max = -1;
        int pos = 0;
        int len = data.length();
        while (pos < len) {
            int end = data.indexOf('\n', pos);
            if (end < 0) {
                end = len;
            }
            String line = data.substring(pos, end);
            pos = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                line = line.substring(1);
            }
            int eq = line.indexOf('=');
            if (eq <= 0 || line.charAt(0) == '#') {
                continue;
            }
            int id;
            try {
                id = Integer.parseInt(line.substring(0, eq).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (id < 0) {
                continue;
            }
            ids.addElement(new Integer(id));
            texts.addElement(line.substring(eq + 1));
            if (id > max) {
                max = id;
            }
        }

        m_Texts = new String[max + 1];
        for (int i = 0; i < ids.size(); i++) {
            m_Texts[((Integer) ids.elementAt(i)).intValue()] = (String) texts.elementAt(i);
        }
        m_Lang = lang;
    }
}
