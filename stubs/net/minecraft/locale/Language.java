// Stand-in for Minecraft's Language: en_us translations read from every assets/<ns>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    /**
     * Built lazily from the en_us files of both namespaces on the classpath, with later files
     * overwriting keys; the game instead starts from its bundled en_us and swaps in the selected
     * language.
     */
    public static synchronized Language getInstance() {
        if (instance == null) instance = load(Language.class.getClassLoader());
        return instance;
    }

    public static Language load(ClassLoader cl) {
        Language l = new Language();
        for (String ns : new String[] {"minecraft", "ronova"}) {
            try {
                Enumeration<URL> urls = cl.getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (var r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        o.entrySet().forEach(e -> l.entries.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (Exception ignored) {
                // a missing or broken file leaves its keys untranslated
            }
        }
        return l;
    }

    public boolean has(String key) { return entries.containsKey(key); }
    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
}
