package com.bridarix.impl.xml;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts between string maps and the key/value element lists of messages and files:
 * {@code <Root><Child Key="k">value</Child>...</Root>}.
 */
public final class TagUtils {

    private TagUtils() {
    }

    /**
     * Converts the text of an element into a value of another type.
     */
    public interface ValueConverter<F, T> {
        T convert(F value);
    }

    /**
     * Reads the children of the tag that carry the key attribute: key = that attribute, value =
     * the child's text ("" when it has none). Children without the attribute are skipped, and a
     * repeated key keeps its last value. The map keeps document order.
     */
    public static Map<String, String> asMap(Tag tag, String keyAttribute) {
        return asMap(tag, keyAttribute, value -> value);
    }

    /**
     * Like {@link #asMap(Tag, String)}, converting each value; exceptions of the converter
     * propagate.
     */
    public static <V> Map<String, V> asMap(Tag tag, String keyAttribute, ValueConverter<String, V> converter) {
        Map<String, V> map = new LinkedHashMap<>();
        for (Tag child : tag) {
            String key = child.getAttribute(keyAttribute, null);
            if (key != null) {
                String text = child.getText();
                map.put(key, converter.convert(text == null ? "" : text));
            }
        }
        return map;
    }

    /**
     * @return the constant of the enum type that the attribute names, blanks around it ignored; null when the tag
     *         has no such attribute
     * @throws XmlException when the value names no constant of the type
     */
    public static <E extends Enum<E>> E enumAttribute(Tag tag, String name, Class<E> type) throws XmlException {
        String value = tag.getAttribute(name, null);
        if (value == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, value.trim());
        } catch (IllegalArgumentException e) {
            throw new XmlException("Attribute " + name + " of " + tag.getName() + " is not a " + type.getSimpleName()
                    + ": " + value);
        }
    }

    /**
     * Builds {@code <rootName><childName keyAttribute="k">value</childName>...</rootName>} in the
     * map's iteration order; a null value gives a child without text.
     */
    public static Tag mapAsTag(Map<String, String> map, String rootName, String childName, String keyAttribute) {
        Tag root = TagFactory.createTag(rootName);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Tag child = root.addChild(childName);
            child.addAttribute(keyAttribute, entry.getKey());
            child.setText(entry.getValue());
        }
        return root;
    }

    /**
     * Writes the XML text of the tag to a file, in the platform charset (which manager.Util.readFile
     * reads back).
     *
     * @param overwrite whether an existing file is replaced
     * @throws IllegalArgumentException when the file exists and overwrite is false
     * @throws UncheckedIOException when the file cannot be written
     */
    public static void writeFile(Tag tag, String fileName, boolean overwrite) {
        StandardOpenOption create = overwrite ? StandardOpenOption.CREATE : StandardOpenOption.CREATE_NEW;
        try (Writer writer = Files.newBufferedWriter(Paths.get(fileName), Charset.defaultCharset(), create,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            writer.write(tag.toString());
            writer.write(System.lineSeparator());
        } catch (FileAlreadyExistsException e) {
            throw new IllegalArgumentException("File " + fileName + " already exists");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write file " + fileName + ": " + e.getMessage(), e);
        }
    }
}
