/*
 * Merges several JSON feed files into one output document of the form {"issues":[...]}, copying
 * element by element through streaming readers and writers. Calls must go open, then append for
 * each file, then close. append and close throw IllegalStateException unless the consolidator is
 * open, and open throws if it already is. The writer field is the shared state: open creates it,
 * and close finishes the array and object and clears it.
 */
package fi.selbenix.editions.internal.provider;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import fi.selbenix.common.appconfig.GsonProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import io.sentry.instrumentation.file.SentryFileInputStream;

public final class FeedConsolidator {
    private final OutputStream outputStream;
    private final Gson gson;
    private JsonWriter writer;

    public FeedConsolidator(OutputStream outputStream) {
        this.outputStream = outputStream;
        gson = GsonProvider.INSTANCE.getDefaultGson();
    }

    // Copies every element of the file's "issues" array into the consolidated output
    public final void append(File file) throws IOException {
        JsonWriter writer = this.writer;
        if (writer == null) {
            throw new IllegalStateException("open() has not been called");
        }
        // Each file is read as UTF-8 through Sentry's instrumented file stream.
        JsonReader reader = gson.newJsonReader(
                new InputStreamReader(SentryFileInputStream.Factory.create(new FileInputStream(file), file), "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            // Only the top-level issues key is copied and other keys are skipped; for example,
            // {"meta":1,"issues":[{...},{...}]} appends two elements.
            if ("issues".equals(reader.nextName())) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each element is parsed into a tree and written back as raw JSON text, so
                    // issues from all files land in the one array in file order.
                    writer.jsonValue(JsonParser.parseReader(reader).toString());
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        reader.close();
    }

    public final void close() throws IOException {
        JsonWriter writer = this.writer;
        if (writer == null) {
            throw new IllegalStateException("open() has not been called");
        }
        writer.endArray();
        writer.endObject();
        // Closing the JsonWriter also closes the output stream given to the constructor.
        writer.close();
        this.writer = null;
    }

    public final void open() throws IOException {
        if (this.writer != null) {
            throw new IllegalStateException("consolidator is already open");
        }
        JsonWriter writer = gson.newJsonWriter(new OutputStreamWriter(outputStream));
        // HTML-safe escaping affects only strings the writer emits itself; values passed to
        // jsonValue are written as given.
        writer.setHtmlSafe(true);
        writer.beginObject();
        writer.name("issues");
        writer.beginArray();
        this.writer = writer;
    }
}
