/*
 * Turns argument lists from client.json into concrete command-line strings. Each argument is kept
 * only if its rules allow it on the current OS and architecture, and every ${name} placeholder in
 * its string, or in its list of strings, is replaced from a variable map. The JVM and game entry
 * points share one implementation.
 */
package net.quaverel.stem.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.quaverel.stem.model.MinecraftVersionInfo;

public final class ArgumentResolver {

    private ArgumentResolver() {}

    /**
     * The OS name and architecture are read once at class load and lower-cased, so the matchers
     * can use contains().
     */
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    private static final String OS_ARCH = System.getProperty("os.arch").toLowerCase();

    public static List<String> resolveJvmArgs(List<MinecraftVersionInfo.Argument> arguments, Map<String, String> vars) {
        return resolveArgs(arguments, vars);
    }

    public static List<String> resolveGameArgs(List<MinecraftVersionInfo.Argument> arguments, Map<String, String> vars) {
        return resolveArgs(arguments, vars);
    }

    private static List<String> resolveArgs(List<MinecraftVersionInfo.Argument> arguments, Map<String, String> vars) {
        List<String> result = new ArrayList<>();

        if (arguments == null) return result;

        for (MinecraftVersionInfo.Argument arg : arguments) {
            if (!evaluateRules(arg.rules)) {
                continue;
            }

            // A value may be one string or a list; any other type is ignored, and list items are
            // cast to String.
            Object value = arg.value;
            if (value instanceof String) {
                result.add(substitute((String) value, vars));
            } else if (value instanceof List<?>) {
                List<?> list = (List<?>) value;
                for (Object item : list) {
                    result.add(substitute((String) item, vars));
                }
            }
        }

        return result;
    }

    /**
     * With no rules an argument is allowed. Otherwise it starts disallowed and the last matching
     * rule decides: [allow, disallow os=windows] is allowed everywhere except Windows, and a lone
     * "allow os=osx" rejects the argument on other systems because nothing matches.
     */
    private static boolean evaluateRules(List<MinecraftVersionInfo.Rule> rules) {
        if (rules == null || rules.isEmpty()) {
            return true;
        }
        boolean allowed = false;
        for (MinecraftVersionInfo.Rule rule : rules) {
            if (ruleMatches(rule)) {
                if ("allow".equals(rule.action)) {
                    allowed = true;
                } else if ("disallow".equals(rule.action)) {
                    allowed = false;
                }
            }
        }
        return allowed;
    }

    /**
     * Every condition present must hold, so a rule with no os and no features matches everywhere.
     * A feature required to be true never matches, since hasFeature returns false; features mapped
     * to false are ignored.
     */
    private static boolean ruleMatches(MinecraftVersionInfo.Rule rule) {
        if (rule.os != null) {
            if (rule.os.name != null && !matchesOsName(rule.os.name)) return false;
            if (rule.os.arch != null && !matchesOsArch(rule.os.arch)) return false;
        }
        if (rule.features != null && !rule.features.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : rule.features.entrySet()) {
                if (entry.getValue() && !hasFeature(entry.getKey())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matchesOsName(String name) {
        return switch (name) {
            case "windows" -> OS_NAME.contains("windows");
            case "osx", "macos" -> OS_NAME.contains("mac") || OS_NAME.contains("osx");
            case "linux" -> OS_NAME.contains("linux");
            default -> false;
        };
    }

    private static boolean matchesOsArch(String arch) {
        return switch (arch) {
            // "x86" also accepts 64-bit x86 names such as amd64 and x86_64.
            case "x86" -> OS_ARCH.contains("amd64") || OS_ARCH.contains("x86_64") || OS_ARCH.contains("x86");
            case "arm64" -> OS_ARCH.contains("aarch64") || OS_ARCH.contains("arm64");
            default -> false;
        };
    }

    private static boolean hasFeature(String feature) {
        // No feature flags are ever enabled
        return false;
    }

    /**
     * Text between markers is copied as-is, a known key becomes its value and an unknown key
     * becomes empty: "-Xss${s}M${t}" with s=2 gives "-Xss2M". An unclosed "${" and everything
     * after it are copied literally, and null input is returned unchanged.
     */
    private static String substitute(String input, Map<String, String> vars) {
        if (input == null || !input.contains("${")) {
            return input;
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < input.length()) {
            int dollar = input.indexOf("${", i);
            if (dollar == -1) {
                result.append(input, i, input.length());
                break;
            }
            result.append(input, i, dollar);
            int end = input.indexOf('}', dollar + 2);
            if (end == -1) {
                result.append(input.substring(dollar));
                break;
            }
            String key = input.substring(dollar + 2, end);
            String value = vars.getOrDefault(key, "");
            result.append(value);
            i = end + 1;
        }
        return result.toString();
    }
}
