package app.game.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// Reads a UTF-8 text table: one record a line, fields split by '|', the first field the key.
public final class Renderer
{
    private Hashtable records = new Hashtable();

    public Renderer(String path) throws IOException {
        InputStream in = "".getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
        }
        String text = new String(out.toByteArray(), "UTF-8");
        int start = 0;
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            start = 1;
        }
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().length() > 0) {
                this.addLine(line);
            }
            start = end + 1;
        }
    }

    private void addLine(String line) {
        Vector fields = new Vector();
        int start = 0;
        int end;
        while ((end = line.indexOf('|', start)) >= 0) {
            fields.addElement(line.substring(start, end));
            start = end + 1;
        }
        fields.addElement(line.substring(start));
        String[] values = new String[fields.size() - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = (String)fields.elementAt(i + 1);
        }
        this.records.put(fields.elementAt(0), values);
    }

    public String[] loadLines(String key) {
        return (String[])this.records.get(key);
    }
}
