/*
 * Maps subject attribute keys to values. It offers a copy constructor, lookups that can default to
 * "", a comma-joined rendering and equality by map content.
 */
package ru.galtatra.etp.hsmgui.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CertificateSubjectName {
    private Map<String, String> subjectName;

    public CertificateSubjectName() {
        subjectName = new HashMap<>();
    }

    public CertificateSubjectName(CertificateSubjectName x509Name) {
        // Copies the entries into a new map, so the two names can then be changed independently.
        subjectName = new HashMap<>(x509Name.subjectName);
    }

    public String get(String key) {
        return get(key, true);
    }

    public String get(String key, boolean returnEmptyIfNull) {
        // An absent key gives "" or null depending on the flag. A key that is present but mapped
        // to null gives null either way.
        return subjectName.containsKey(key) ? subjectName.get(key) : returnEmptyIfNull ? "" : null;
    }

    public void put(String key, String value) {
        subjectName.put(key, value);
    }

    @Override
    public String toString() {
        String res = "";

        // HashMap order is unspecified, so the attribute order in the output is not fixed. For
        // example, {CN=a,b; O=x} renders as CN="a,b",O=x in some order.
        for (String key : subjectName.keySet()) {
            if (!res.isEmpty()) {
                res += ",";
            }
            res += (key + "=");

            String value = subjectName.get(key);
            if (value.contains(",")) {
                res += "\"" + value + "\"";
            } else {
                res += value;
            }
        }

        return res;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CertificateSubjectName) {
            return subjectName.equals(((CertificateSubjectName) o).subjectName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(subjectName.values().toArray());
    }
}
