/*
 * Maps one named configuration row whose stored value falls back to a built-in default when it is
 * null. The public constants are the names callers look rows up by. getSettingValue resolves the
 * effective value through the static default table. toLogString prints only the raw stored value.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "setting")
public class Setting {

    private Long id;
    private String name;
    private String settingValue;


    /**
     * Built once in the static block and wrapped as unmodifiable, so nothing can alter the
     * defaults at runtime.
     */
    private static final Map<String, String> defaultSettings;
    static {
        Map<String, String> settings = new HashMap<>();
        settings.put("HSM_ADDRESS", "10.35.1.100");
        settings.put("HSM_PORT", "1500");
        settings.put("OFFICERS_REQUIRED", "2");
        settings.put("CRL_DISTR_POINT_PATH", "http://ca.example/crl/");
        settings.put("EXPIRE_WARNING_CERT", "15");
        settings.put("EXPIRE_WARNING_CRL", "3");
        settings.put("LMK_ID", "0");
        defaultSettings = Collections.unmodifiableMap(settings);
    }

    /**
     * Returns null for a name with no default, for example CA_LEVEL.
     */
    public static String getDefaultValue(String name) {
        return defaultSettings.get(name);
    }
    
    public static final String HSM_ADDRESS="HSM_ADDRESS";
    public static final String HSM_PORT = "HSM_PORT";
    public static final String CA_LEVEL = "CA_LEVEL";
    public static final String OFFICERS_REQUIRED = "OFFICERS_REQUIRED";
    public static final String CRL_DISTR_POINT_PATH = "CRL_DISTR_POINT_PATH";
    /**
     * The constant's name differs from its value; the stored setting name is "LMK_ID".
     */
    public static final String VARIANT_LMK="LMK_ID";
    public static final String EXPIRE_WARNING_CERT="EXPIRE_WARNING_CERT";
    public static final String EXPIRE_WARNING_CRL="EXPIRE_WARNING_CRL";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Basic
    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Basic
    @Column(name = "setting_value")
    public String getSettingValue() {
        // Only null triggers the fallback, so a stored empty string is returned as is.
        if (settingValue != null) {
            return settingValue;
        } else {
            return getDefaultValue(name);
        }
    }

    public void setSettingValue(String value) {
        this.settingValue = value;
    }
    
    /**
     * Reads the field directly, so an unset value logs as "null" rather than its default; with
     * indent 2 the result is two spaces, "NAME : value" and a trailing newline.
     */
    public String toLogString(int indent) {
        String formatString = String.format("%%-%ds%%s\n", indent);
        String message = String.format("%s : %s", name, settingValue);
        return String.format(formatString, " ", message);
    }


}
