/*
 * Gson adapter for String fields that hold embedded JSON. read parses whatever value the reader is
 * at and returns it as compact JSON text. write emits the string verbatim as JSON rather than as a
 * quoted string.
 */
package fi.selbenix.editions.internal.provider;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

// Reads and writes a JSON value as its raw string form
public final class RawJsonAdapter extends TypeAdapter<String> {

    public RawJsonAdapter() {
    }

    @Override
    public void write(JsonWriter writer, String value) throws IOException {
        if (writer != null) {
            writer.jsonValue(value);
        }
    }

    @Override
    public String read(JsonReader reader) {
        return JsonParser.parseReader(reader).toString();
    }
}
