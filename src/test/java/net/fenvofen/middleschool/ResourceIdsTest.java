/*
 * Finds every R.type.name reference in the app's sources and resolves each one through the
 * generated R classes by reflection. It then checks that the packaged resources give back the same
 * qualified name for that id. This catches an id that resolves to a different resource or does not
 * resolve at all.
 */
package net.fenvofen.middleschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import org.robolectric.RuntimeEnvironment;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every R.type.name that the code uses resolves, through the packaged resources, to that same name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyUsedResourceHasRJavasId() throws Exception {
        Set<String> used = new TreeSet<>();
        // The lookbehind rejects a match that follows a word character or a dot, so android.R.id.x
        // and names such as fooR.x are not counted. Group 1 is the type and group 2 is the name.
        Pattern ref = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // R.java itself is left out because it declares every field, not only the used ones.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java")
                    && !p.endsWith("R.java"))::iterator) {
                Matcher m = ref.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    // styleable entries are skipped because their fields are int arrays and
                    // attribute indexes, not resource ids.
                    if (!m.group(1).equals("styleable")) used.add(m.group(1) + "/" + m.group(2));
                }
            }
        }
        // Guards against scanning the wrong working directory, which would leave the loop with
        // nothing to check.
        assertTrue(used.size() > 100);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String name : used) {
            String[] parts = name.split("/");
            // Each resource type is a nested class, for example R$string.
            Class<?> type = Class.forName("net.fenvofen.middleschool.R$" + parts[0]);
            int id = type.getField(parts[1]).getInt(null);
            // The name is the failure message, so a failing assert shows which reference is wrong.
            assertEquals(name, "net.fenvofen.middleschool:" + name, res.getResourceName(id));
        }
    }
}
