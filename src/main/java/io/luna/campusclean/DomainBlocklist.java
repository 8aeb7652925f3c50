package io.luna.campusclean;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Immutable set of lowercased names without a trailing dot. A name is blocked if it or any parent
 * suffix is listed.
 */
final class DomainBlocklist {
    private final Set<String> domains;

    private DomainBlocklist(Set<String> domains) {
        this.domains = Collections.unmodifiableSet(domains);
    }

    static DomainBlocklist load(Context context) throws IOException {
        Set<String> domains = new HashSet<>();
        InputStream input = context.getAssets().open("blocked_domains.txt");
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // Only the last whitespace-separated field is kept, so a hosts-style line with an
                // address followed by a name yields the name.
                String[] parts = line.split("\\s+");
                String value = parts[parts.length - 1].toLowerCase(Locale.US);
                if (value.endsWith(".")) {
                    value = value.substring(0, value.length() - 1);
                }
                if (value.length() > 0) {
                    domains.add(value);
                }
            }
        } finally {
            reader.close();
        }
        return new DomainBlocklist(domains);
    }

    boolean isBlocked(String queryName) {
        if (queryName == null) {
            return false;
        }
        String normalized = queryName.toLowerCase(Locale.US);
        if (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (normalized.length() == 0) {
            return false;
        }
        if (domains.contains(normalized)) {
            return true;
        }
        // Parents are tried from longest to shortest; a.b.example.com checks b.example.com, then
        // example.com, then com.
        int dot = normalized.indexOf('.');
        while (dot >= 0) {
            String parent = normalized.substring(dot + 1);
            if (domains.contains(parent)) {
                return true;
            }
            dot = normalized.indexOf('.', dot + 1);
        }
        return false;
    }

    int size() {
        return domains.size();
    }
}
