/*
 * Persists one certificate revocation list: its validity window, creation time, encoded bytes,
 * issuer certificate id and level. It also holds an in-memory list of revoked serial numbers.
 * Callers add serials with addEntry and query them with checkEntry. toLogString and
 * getAuditMessage both render the issuer fields and those entries as text. Because @Id sits on a
 * getter, JPA maps the entity through its annotated getters, and getters marked @Transient are not
 * stored. compareTo orders instances by creation time.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.log.AuditMessage;

@Entity
@Table(name = "crl")

public class Crl implements Comparable, AuditMessage {

    /**
     * Stays null until the row is inserted, because the IDENTITY strategy lets the database assign
     * the key.
     */
    private Long id;
    private Timestamp creationDate;
    private Timestamp thisUpdate;
    private Timestamp nextUpdate;
    private String issuerKeyIdentifier;
    private byte[] crlData;
    private Long issuerCertId;
    private String issuerName;
    private int level;
    // Отзываемые сертификаты
    private Collection<CrlEntry> crlEntries = new ArrayList<>();

    /**
     * Appends without checking for an existing serial, so the same serial can be listed twice.
     */
    public void addEntry(String serialNumber) {
        crlEntries.add(new CrlEntry(serialNumber));
    }

    /**
     * Linear scan with a case-insensitive match, so "0a1b" finds an entry stored as "0A1B"; an
     * empty list or a null argument yields false.
     */
    public boolean checkEntry(String serialNumber) {
        for(CrlEntry e:crlEntries){
            if(e.getSerialNumber().equalsIgnoreCase(serialNumber))
                return true;
        }
        return false;
    }

    public Crl() {
    }

    /**
     * CrlParams supplies the update times as epoch milliseconds, and creationDate is stamped with
     * the current time; id, data and issuer fields stay unset until their setters run.
     */
    public Crl(CrlParams crlParams) {
        this();
        thisUpdate = new java.sql.Timestamp(crlParams.getThisUpdate());
        nextUpdate = new java.sql.Timestamp(crlParams.getNextUpdate());
        creationDate = new java.sql.Timestamp((new Date()).getTime());
    }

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
    @Column(name = "creation_date")
    public Timestamp getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Timestamp creationDate) {
        this.creationDate = creationDate;
    }

    @Basic
    @Column(name = "this_update")
    public Timestamp getThisUpdate() {
        return thisUpdate;
    }

    public void setThisUpdate(Timestamp thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    @Basic
    @Column(name = "next_update")
    public Timestamp getNextUpdate() {
        return nextUpdate;
    }

    public void setNextUpdate(Timestamp nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    /**
     * Neither stored nor serialized to JSON, yet it still takes part in equals and hashCode.
     */
    @JsonIgnore
    @Transient
    public String getIssuerKeyIdentifier() {
        return issuerKeyIdentifier;
    }

    public void setIssuerKeyIdentifier(String issuerKeyIdentifier) {
        this.issuerKeyIdentifier = issuerKeyIdentifier;
    }
    
    @JsonIgnore
    @Basic
    @Column(name = "crl_data")
    public byte[] getCrlData() {
        return crlData;
    }

    public void setCrlData(byte[] crlData) {
        this.crlData = crlData;
    }

    @Basic
    @Column(name = "issuer_cert_id")
    public Long getIssuerCertId() {
        return issuerCertId;
    }

    public void setIssuerCertId(Long issuerCertId) {
        this.issuerCertId = issuerCertId;
    }

    /**
     * Not stored in the table, but unlike the key identifier it is still serialized to JSON.
     */
    @Transient
    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    @Basic
    @Column(name = "level")
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
    
    /**
     * Compares id, the data bytes, the three timestamps, the key identifier and level;
     * issuerCertId, issuerName and the entries do not affect equality, so two unsaved CRLs with
     * null ids can compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Crl that = (Crl) o;

        if (!Objects.equals(id, that.id)) return false;
        // Arrays.equals compares contents, so two separate arrays holding the same bytes count as
        // equal.
        if (!Arrays.equals(crlData, that.crlData))
            return false;
        if (creationDate != null ? !creationDate.equals(that.creationDate) : that.creationDate != null)
            return false;
        if (thisUpdate != null ? !thisUpdate.equals(that.thisUpdate) : that.thisUpdate != null)
            return false;
        if (nextUpdate != null ? !nextUpdate.equals(that.nextUpdate) : that.nextUpdate != null)
            return false;
        if (issuerKeyIdentifier != null ? !issuerKeyIdentifier.equals(that.issuerKeyIdentifier) : that.issuerKeyIdentifier != null)
            return false;
        if (level != that.level) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, using Arrays.hashCode for the bytes, so equal
        // objects always get equal hashes.
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
        result = 31 * result + (thisUpdate != null ? thisUpdate.hashCode() : 0);
        result = 31 * result + (nextUpdate != null ? nextUpdate.hashCode() : 0);
        result = 31 * result + (issuerKeyIdentifier != null ? issuerKeyIdentifier.hashCode() : 0);
        result = 31 * result + (crlData != null ? Arrays.hashCode(crlData) : 0);
        result = 31 * result + level;
        return result;
    }

    /**
     * Orders CRLs by creation time; throws on null creation dates.
     */
    @Override
    public int compareTo(Object o) {
        // Any argument that is not a Crl throws ClassCastException; equal creation times return 0
        // even when other fields differ.
        Crl other = (Crl) o;
        if (this.creationDate.after(other.creationDate)) {
            return 1;
        } else if (this.creationDate.before(other.creationDate)) {
            return -1;
        } else {
            return 0;
        }
    }
    
    /**
     * Collects labelled lines, then prefixes each one with indent columns of padding and joins
     * them with newlines, without a trailing newline.
     */
    public String toLogString(int indent) {
        List<String> messages = new ArrayList<>();
        // A null or empty issuer name is skipped by the String overload.
        addParamForLog("Издатель             ", issuerName, messages);
        // thisUpdate and nextUpdate must be set here, because toString runs before the helper can
        // check for null.
        addParamForLog("Действует с          ", thisUpdate.toString(), messages);
        addParamForLog("Следующее обновление ", nextUpdate.toString(), messages);
        addParamForLog("Ид. ключа издателя   ", issuerKeyIdentifier, messages);
        // This goes to the Long overload, which drops a null or zero id.
        addParamForLog("ID сертификата издателя ", issuerCertId, messages);
        if (crlEntries.size() > 0) {
            messages.add("Сертификаты, заносимые в CRL:");
            for (CrlEntry c : crlEntries) {
                // Each entry is rendered with the same indent and added as "    : <entry text>";
                // an entry whose text is empty is skipped.
                addParamForLog("    ", c.toLogString(indent), messages);
            }
        }
        // %% yields a literal percent sign, so an indent of 4 produces "%-4s%s\n", which pads a
        // single space to four columns before the line.
        String formatString = String.format("%%-%ds%%s\n", indent);
        String s = "";
        for (String line : messages) {
            s += String.format(formatString, " ", line);
        }
        // The guard is needed because on an empty string lastIndexOf returns -1 and substring
        // would throw.
        if (!s.isEmpty()) {
            s = s.substring(0, s.lastIndexOf("\n"));
        }
        return s;
    }

    @Override
    @Transient
    @JsonIgnore
    public String getAuditMessage() {
        // Uses fixed four- and eight-space indentation and keeps the final newline; a null issuer
        // or key identifier is appended as the text "null".
        StringBuilder builder = new StringBuilder("X509 Список отзыва CRL:\n");
        builder.append("    Издатель: ").append(issuerName).append("\n");
        builder.append("    Действует с: ").append(thisUpdate.toString()).append("\n");
        builder.append("    Следующее обновление: ").append(nextUpdate.toString()).append("\n");
        builder.append("    Ид. ключа издателя: ").append(issuerKeyIdentifier).append("\n");
        builder.append("    ID сертификата издателя: ").append(issuerCertId).append("\n");
        if (crlEntries.size() > 0) {
            builder.append("    Отозванные сертификаты:").append("\n");
            for (CrlEntry c : crlEntries) {
                builder.append("        ").append(c.getAuditMessage()).append("\n");
            }
        }
        return builder.toString();
    }
    
    /**
     * Omits absent values so the log shows only the fields that are filled in.
     */
    protected void addParamForLog(String name, String value, List<String> lines) {
        if (value == null || value.isEmpty())
            return;
        lines.add(String.format("%s: %s", name, value));
    }

    protected void addParamForLog(String name, Long value, List<String> lines) {
        // Null is tested first so that unboxing for the zero test cannot throw; a zero id is
        // treated as absent.
        if (value == null || value == 0)
            return;
        lines.add(String.format("%s: %d", name, value));
    }
}
