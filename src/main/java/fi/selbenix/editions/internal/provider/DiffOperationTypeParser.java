/*
 * Gson deserializer that turns a diff operation symbol into DiffOperationType. "+" gives ADD and
 * "-" gives REMOVE. Anything else, or a null element, is thrown as a checked Exception through
 * sneakyThrow.
 */
package fi.selbenix.editions.internal.provider;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class DiffOperationTypeParser implements JsonDeserializer<DiffOperationType> {

    @Override
    public DiffOperationType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String operation = json != null ? json.getAsString() : null;
        if (operation == null) {
            throw sneakyThrow(new Exception("could not get operation"));
        }
        if ("+".equals(operation)) {
            return DiffOperationType.ADD;
        }
        // Any string other than "+" or "-", such as "*", is rejected here.
        if (!"-".equals(operation)) {
            throw sneakyThrow(new Exception("operation not permited"));
        }
        return DiffOperationType.REMOVE;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so the checked Exception propagates unchanged;
        // returning RuntimeException lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
