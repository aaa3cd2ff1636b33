/*
 * Splits a settings file at "[name]" header lines into StatusFile sections held in two parallel
 * vectors, names and bodies sharing each index; lookups go by first matching name.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * A settings file in sections. Lines before the first "[name]" line form the root section "",
 * which comes after the named sections, so getSectionCount() - 1 sections have names.
 */
public class ConfigFile {
    final Vector names = new Vector();
    final Vector sections = new Vector();

    public ConfigFile(ResourceLoader loader, String path) throws IOException {
        String text = new String(loader.readRequired(new String[] { path })[0], AssetReader.encoding);
        String[] lines = text.split("\r?\n");
        String name = "";
        StringBuffer body = new StringBuffer();
        String rootBody = null;
        // Running one step past the end supplies a null line that flushes the last section like a
        // header would.
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i].trim() : null;
            if (line == null || (line.startsWith("[") && line.endsWith("]"))) {
                // Only the first unnamed block becomes the root; a later "[]" header is stored as
                // an ordinary "" section before it, which getSection("") then finds first.
                if (name.length() == 0 && rootBody == null) {
                    rootBody = body.toString();
                } else {
                    this.names.addElement(name);
                    this.sections.addElement(new StatusFile(body.toString()));
                }
                if (line != null) {
                    name = line.substring(1, line.length() - 1).trim();
                    body = new StringBuffer();
                }
            } else {
                // Bodies keep the untrimmed line, so indentation survives; only header detection
                // uses the trimmed copy.
                body.append(lines[i]).append('\n');
            }
        }
        this.names.addElement("");
        this.sections.addElement(new StatusFile(rootBody));
    }

    public int getSectionCount() {
        return this.names.size();
    }

    public String getSectionName(int index) {
        return (String) this.names.elementAt(index);
    }

    /**
     * The first section of that name, or null.
     */
    public StatusFile getSection(String name) {
        int index = this.names.indexOf(name);
        return index >= 0 ? (StatusFile) this.sections.elementAt(index) : null;
    }
}
