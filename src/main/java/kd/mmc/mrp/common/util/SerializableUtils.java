package kd.mmc.mrp.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.dataentity.utils.StringUtils;

/** Java objects as Base64 text of their serialized form (keeps the types of keys and values, e.g. Long). */
public final class SerializableUtils {

    private SerializableUtils() {
    }

    public static String toSerializedString(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // Write failures surface unchecked, as IllegalArgumentException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Basic Base64 alphabet, no line breaks.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The object of the text, or null for a blank text. */
    public static Object fromSerializedString(String text, Class<?> type) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Text that is not Base64 makes the decoder throw IllegalArgumentException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            // An object of another type fails the cast with ClassCastException; a serialized null
            // comes back as null.
            return type.cast(in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
