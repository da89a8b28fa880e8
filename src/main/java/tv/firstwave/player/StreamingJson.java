package tv.firstwave.player;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes large JSON documents token by token, so a catalogue never has to exist as one
 * string. Values use the org.json types.
 */
final class StreamingJson {
    /**
     * Reads one top-level object or array. More than maxBytes of input, trailing content or
     * malformed JSON throws.
     */
    static Object read(InputStream input, long maxBytes) throws Exception {
        JsonReader reader = new JsonReader(new InputStreamReader(new Limited(input, maxBytes), StandardCharsets.UTF_8));
        Object value = value(reader);
        // Anything after the top-level value makes peek() throw in strict mode.
        if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Trailing JSON content");
        return value;
    }

    static Object value(JsonReader reader) throws Exception {
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), value(reader));
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(value(reader));
                reader.endArray();
                return array;
            }
            case STRING: return reader.nextString();
            case NUMBER: return number(reader.nextString());
            case BOOLEAN: return reader.nextBoolean();
            case NULL: reader.nextNull(); return JSONObject.NULL;
            default: throw new IOException("Unexpected JSON token " + reader.peek());
        }
    }

    /**
     * Whole numbers become Integer or Long as org.json parses them, so ids such as stream_id read
     * back as "123", not "123.0". Everything else is a Double.
     */
    static Number number(String text) {
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                long whole = Long.parseLong(text);
                if (whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE) return (int) whole;
                return whole;
            } catch (NumberFormatException tooLarge) {
                // Falls through to a Double.
            }
        }
        return Double.valueOf(text);
    }

    /** Writes UTF-8 and flushes; the stream stays open for the caller (AtomicFile) to close. */
    static void write(OutputStream output, JSONObject value) throws Exception {
        JsonWriter writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8)));
        write(writer, value);
        writer.flush();
    }

    static void write(JsonWriter writer, Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            writer.beginObject();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                writer.name(key);
                write(writer, object.opt(key));
            }
            writer.endObject();
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            writer.beginArray();
            for (int i = 0; i < array.length(); i++) write(writer, array.opt(i));
            writer.endArray();
        } else if (value == null || value == JSONObject.NULL) {
            writer.nullValue();
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else {
            writer.value(value.toString());
        }
    }

    /** Counts the bytes read and throws once more than the limit has arrived. */
    static final class Limited extends FilterInputStream {
        final long limit;
        long count;

        Limited(InputStream input, long limit) {
            super(input);
            this.limit = limit;
        }

        @Override public int read() throws IOException {
            int b = super.read();
            if (b >= 0) counted(1);
            return b;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            if (n > 0) counted(n);
            return n;
        }

        @Override public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            if (skipped > 0) counted(skipped);
            return skipped;
        }

        void counted(long n) throws IOException {
            count += n;
            if (count > limit) throw new IOException("JSON larger than " + limit + " bytes");
        }
    }

    private StreamingJson() {}
}
