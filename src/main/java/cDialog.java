/*
 * Loads dialogue pages from the /res/td.bin resource and turns them into display data in stages.
 * The constructor reads the record offset table once, and each readRecord call reopens the
 * resource and skips to one record's bytes. update runs one stage per call, chosen by step, which
 * nothing here moves forward. Stage 2 must run before stages 3 and 4 because they read the table
 * it fills, yielding a title, an "&"-joined text and a list of integer items. Any other step
 * clears the table, switches to mode 1 and returns true.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class cDialog {
    short barX = 0;
    boolean dirty = true;
    byte step = 0;
    byte mode;
    byte framesSinceKey = 0;
    byte selectedItem = 0;
    short pageId = 0;
    short barStep = -1;
    short barWidth = -1;
    String title = null;
    /**
     * Parsed page: [0] title, [1] option id, [2] text lines, [3] commands. It is null after the
     * closing step, or when a record has neither 1 nor 4 sections.
     */
    String[][] table;
    private byte optionId = -1;
    short textTop = 0;
    short textHeight = -1;
    byte scrollLines = -1;
    byte prevMode = 0;
    byte scrollFrames = 0;
    boolean canClose;
    String text = "";
    Vector items = new Vector();
    boolean textDirty;
    boolean headerDirty;
    byte result;
    private int recordCount;
    /**
     * Absolute byte positions of the records in the resource, filled by loadIndex. A record's
     * length is the gap to the next entry.
     */
    private int[] offsets;

    public cDialog() {
        try {
            // Any exception is swallowed here, so if loading fails, offsets stays null and later
            // readRecord calls throw.
            loadIndex();
            enterMode((byte) -1);
            this.pageId = 0;
        } catch (Exception e) {
        }
    }

    private void loadIndex() throws IOException {
        InputStream fis = "/res/td.bin".getClass().getResourceAsStream("/res/td.bin");
        this.recordCount = cGame.readInt32(fis);
        this.offsets = new int[this.recordCount];
        // stored offsets are relative to the end of the header (count + offset table)
        for (int i = 0; i < this.recordCount; i++) {
            // With 3 records the header is 4 + 3 * 4 = 16 bytes, so a stored offset of 0 becomes
            // 16.
            this.offsets[i] = cGame.readInt32(fis) + (this.recordCount << 2) + 4;
        }
        fis.close();
    }

    private String readRecord(int recordId) throws IOException {
        DataInputStream fis = new DataInputStream("/res/td.bin".getClass().getResourceAsStream("/res/td.bin"));
        fis.skipBytes(this.offsets[recordId]);
        // recordId + 1 must lie inside the table, since the length is the next offset minus this
        // one.
        byte[] blob = new byte[(this.offsets[recordId + 1] - this.offsets[recordId])];
        fis.readFully(blob);
        fis.close();
        return new String(blob, "UTF-8");
    }


    // A record is either a single "$"-terminated redirect id, or four "$"-terminated
    // sections: title, option id, "&"-separated lines and ","-separated commands.
    private static String[][] parseRecord(String blob) {
        Vector entries = new Vector();
        try {
            // When no "$" remains, indexOf returns -1 and substring throws, which ends the loop.
            // Text after the last "$" is therefore dropped: "a$b" yields only "a".
            while (!blob.equals("")) {
                entries.addElement(new String(blob.substring(0, blob.indexOf("$"))));
                blob = blob.substring(blob.indexOf("$") + "$".length(), blob.length());
            }
        } catch (Exception e) {
        }
        String[][] out = null;
        // A record with any other number of sections makes this method return null.
        if (entries.size() == 1) {
            out = new String[1][1];
            out[0][0] = new String((String) entries.elementAt(0));
        } else if (entries.size() == 4) {
            out = new String[4][];
            out[0] = new String[1];
            out[0][0] = new String((String) entries.elementAt(0));
            out[1] = new String[1];
            out[1][0] = new String((String) entries.elementAt(1));
            String data = (String) entries.elementAt(2);
            Vector parts = new Vector();
            try {
                while (!data.equals("")) {
                    parts.addElement(new String(data.substring(0, data.indexOf("&"))));
                    data = data.substring(data.indexOf("&") + "&".length(), data.length());
                }
            } catch (Exception e2) {
            }
            out[2] = new String[parts.size()];
            for (int i = 0; i < parts.size(); i++) {
                out[2][i] = new String((String) parts.elementAt(i));
            }
            String tail = (String) entries.elementAt(3);
            Vector commands = new Vector();
            try {
                while (!tail.equals("")) {
                    // As with the other splits, a trailing command with no "," after it is
                    // discarded.
                    commands.addElement(new String(tail.substring(0, tail.indexOf(","))));
                    tail = tail.substring(tail.indexOf(",") + ",".length(), tail.length());
                }
            } catch (Exception e3) {
            }
            out[3] = new String[commands.size()];
            for (int i = 0; i < commands.size(); i++) {
                out[3][i] = new String((String) commands.elementAt(i));
            }
        }
        return out;
    }

    /**
     * Resets step and selection to 0 and clears the key queue, so the next update call takes the
     * closing branch unless the caller sets step first.
     */
    final void enterMode(byte mode) {
        this.dirty = true;
        cGame.clearKeyQueue();
        this.mode = mode;
        this.step = 0;
        this.selectedItem = 0;
    }

    final boolean update() throws IOException {
        // Cases 1 to 4 return false and leave step unchanged, so the caller must advance it
        // between calls.
        switch (this.step) {
            case 1:
                this.barX = 0;
                this.barStep = -1;
                this.barWidth = -1;
                this.dirty = true;
                cGame.playMusicIfNew(8);

                break;
            case 2:
                int id;
                this.dirty = true;
                cGame.loadImage(19);
                this.table = parseRecord(readRecord(this.pageId));
                System.gc();
                // a single-entry record redirects to another page
                if (this.table.length == 1) {
                    // Only one redirect is followed. The target must have four sections, because
                    // the title and option id are read from it next.
                    this.pageId = (short) Integer.parseInt(this.table[0][0]);
                    this.table = parseRecord(readRecord(this.pageId));
                    System.gc();
                }
                this.title = this.table[0][0];
                if ((id = Integer.parseInt(this.table[1][0])) == this.optionId) {
                    break;
                }
                this.optionId = (byte) id;
                break;
            case 3:
                this.dirty = true;
                this.text = null;
                System.gc();
                this.text = "";
                for (int i = 0; i < this.table[2].length; i++) {
                    String line = this.table[2][i];
                    // Each line without a "%" gets a "0%" prefix, and every line is followed by
                    // "&". For example, ["Hi", "2%Yo"] becomes "0%Hi&2%Yo&".
                    if (line.indexOf("%") == -1) {
                        line = new StringBuffer().append("0%").append(line).toString();
                    }
                    this.text = new StringBuffer().append(this.text).append(line).append("&").toString();
                }

                break;
            case 4:
                this.dirty = true;
                this.items.removeAllElements();
                for (int i = 0; i < this.table[3].length; i++) {
                    String param = this.table[3][i];
                    if (param.equals("ENDW")) {
                        this.items.addElement(new Integer(1001));
                    } else if (param.equals("ENDL")) {
                        this.items.addElement(new Integer(1000));
                    } else {
                        // Any command other than ENDW, ENDL or a number becomes 0.
                        int value = 0;
                        try {
                            value = Integer.parseInt(param);
                        } catch (Exception e) {
                        }
                        this.items.addElement(new Integer(value));
                    }
                }

                break;
            default:
                // Closing stage: it drops the parsed page and resets result. enterMode then sets
                // step to 0, so further calls land here again and return true.
                this.table = null;
                System.gc();
                this.result = 0;
                enterMode((byte) 1);
                return true;
        }
        return false;
    }
}
