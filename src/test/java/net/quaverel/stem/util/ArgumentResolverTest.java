/*
 * Parses argument lists written as version JSON through Gson with ArgumentDeserializer registered.
 * It then checks what ArgumentResolver.resolveGameArgs keeps from them and what the Argument
 * accessors return.
 */
package net.quaverel.stem.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import net.quaverel.stem.model.ArgumentDeserializer;
import net.quaverel.stem.model.MinecraftVersionInfo.Argument;

import org.junit.jupiter.api.Test;

/**
 * Arguments as the version JSON gives them, read by ArgumentDeserializer; this machine is Linux.
 */
class ArgumentResolverTest {

    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(Argument.class, new ArgumentDeserializer())
        .create();

    private static List<Argument> parse(String json) {
        // The anonymous TypeToken subclass carries the generic type List<Argument>, which a plain
        // class literal would lose.
        return GSON.fromJson(json, new TypeToken<List<Argument>>(){}.getType());
    }

    @Test
    void rulesSelectByOsAndFeatureWithTheLastMatchWinningAndUnknownPlaceholdersEmpty() {
        List<Argument> arguments = parse("""
            ["--name", "${name}-${unknown}",
             {"rules": [{"action": "allow", "os": {"name": "linux"}}], "value": "linux"},
             {"rules": [{"action": "allow", "os": {"name": "osx"}}], "value": ["osx"]},
             {"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"},
             {"rules": [{"action": "allow"}, {"action": "disallow", "os": {"name": "linux"}}], "value": "disallowed"},
             {"rules": [{"action": "disallow", "os": {"name": "linux"}}, {"action": "allow"}], "value": ["a", "b"]}]
            """);
        // "${name}-${unknown}" becomes "Alex-" because the unknown placeholder is emptied. The osx
        // and demo entries are dropped, and "disallowed" ends on a matching disallow. In the last
        // entry, the allow with no os comes after the disallow and wins, so its list adds "a" and
        // "b".
        assertEquals(List.of("--name", "Alex-", "linux", "a", "b"),
            ArgumentResolver.resolveGameArgs(arguments, Map.of("name", "Alex")));
    }

    @Test
    void deserializerReadsStringsAndObjectsWithAValueOrValues() {
        List<Argument> arguments = parse("""
            ["plain", {"rules": [{"action": "allow"}], "value": "ruled"}, {"value": ["a", "b"]}, {"values": ["c"]}]
            """);
        assertTrue(arguments.get(0).isSimpleString());
        assertEquals("plain", arguments.get(0).getStringValue());
        assertFalse(arguments.get(1).isSimpleString());
        assertEquals("ruled", arguments.get(1).getStringValue());
        assertEquals("allow", arguments.get(1).rules.get(0).action);
        // An object whose value is a list has no single string value; "values" is read as a list
        // too.
        assertNull(arguments.get(2).getStringValue());
        assertEquals(List.of("a", "b"), arguments.get(2).getListValue());
        assertEquals(List.of("c"), arguments.get(3).getListValue());
    }
}
