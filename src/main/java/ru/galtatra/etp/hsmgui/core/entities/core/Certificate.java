/*
 * Persists an X509 certificate record with its validity period, serial number, key identifiers,
 * raw certificate and private key bytes, parent certificate id and level. As with the request
 * entity, the subject columns are read and written through getters over one CertificateSubjectName
 * map, and JPA works through these annotated accessors. The status is a four-value enum stored as
 * an integer code, which also yields a display label and a CSS style. Issuer name and issuer key
 * identifier are transient, so they appear in audit output only when a caller sets them after
 * loading.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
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

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.CertificateSubjectName;
import ru.galtatra.etp.hsmgui.core.log.AuditMessage;

@Entity
@Table(name = "certificate")
public class Certificate implements Comparable, AuditMessage {

    /**
     * Возможные значения статуса сертификата
     */
    public enum Status {
        /**
         * Stored codes run from 0 to 3; a new constant needs matching cases in fromCode, toString
         * and getUiStyle.
         */
        Active(0),
        RevocationPending(1),
        Revoked(2),
        Expired(3);

        private int code;

        Status(int code) {
            this.code = code;
        }

        public int toInt() {
            return this.code;
        }

        /**
         * A null status makes the switch throw NullPointerException; the default branch is
         * reachable only by a constant without a case.
         */
        public static String toString(Status status) throws Exception {
            switch (status) {
                case Active:
                    return "Действующий";
                case RevocationPending:
                    return "Ожидает отзыва";
                case Revoked:
                    return "Отозван";
                case Expired:
                    return "Истек";
                default:
                    throw new Exception("Invalid certificate status provided");
            }
        }

        public static String getUiStyle(Status status) throws Exception {
            switch (status) {
                case Active:
                    return "background-color: #99ff99";
                case RevocationPending:
                    return "background-color: #ffff99";
                case Revoked:
                    return "background-color: #ffcccc";
                case Expired:
                    return "background-color: #b0b0b0";
                default:
                    throw new Exception("Invalid certificate status provided");
            }
        }


        /**
         * Inverse of toInt used by setStatus; e.g. code 2 yields Revoked, while 4 or -1 throws.
         */
        public static Status fromCode(int code) throws Exception {
            switch (code) {
                case 0:
                    return Active;
                case 1:
                    return RevocationPending;
                case 2:
                    return Revoked;
                case 3:
                    return Expired;
                default:
                    throw new Exception("Invalid certificate status provided");
            }
        }
    }

    private Long id;
    private Timestamp creationDate;
    private CertificateSubjectName subjectName;
    private Timestamp validFrom;
    private Timestamp expiryDate;
    private String serialNumber;
    private String subjectKeyIdentifier;
    private String issuerKeyIdentifier;
    /**
     * Starts as Active so getStatus has a value even before setStatus is called.
     */
    private Status status = Status.Active;
    private byte[] certData;
    private byte[] privateKey;
    private Long parentCertId;
    /**
     * Transient, like issuerKeyIdentifier, so neither is restored from the database.
     */
    private String issuerName;
    /**
     * Persisted in the level column; defaults to 0 and takes part in equals and hashCode.
     */
    private int level;


    /**
     * Конструктор
     * @param certParams - Параметры сертификата
     */
    public Certificate(CertParams certParams) {
        // getDateFrom and getDateTo are passed to Timestamp(long), so they are read as epoch
        // milliseconds; creationDate is set to the current time, which compareTo orders by.
        subjectName = new CertificateSubjectName(certParams.certSubjectName());
        validFrom = new Timestamp(certParams.getDateFrom());
        expiryDate = new Timestamp(certParams.getDateTo());
        status = Status.Active;
        creationDate = new Timestamp((new Date()).getTime());
    }

    /**
     * Конструктор
     * @param x509Name - {@link CertificateSubjectName}
     */
    public Certificate(CertificateSubjectName x509Name) {
        // Validity and creation dates stay null here; toLogString and getAuditMessage call
        // toString on validFrom and expiryDate, so those must be set before either is used.
        subjectName = new CertificateSubjectName(x509Name);
    }

    /**
     * Конструктор
     */
    public Certificate() {
        // Used when loading; the columns then fill the empty subject map through the setters.
        subjectName = new CertificateSubjectName();
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() {
        return id;
    }
    public void setId(Long id) { this.id = id; }

    @Basic
    @Column(name = "cn")
    public String getCn() {
        // Subject columns go through the map by short keys: CN, C, L, O, OU and E back cn,
        // country, city, company, department and email.
        return subjectName.get("CN");
    }
    public void setCn(String cn) { subjectName.put("CN", cn); }

    @Basic
    @Column(name = "country")
    public String getCountry() {
        return subjectName.get("C");
    }
    public void setCountry(String country) {
        subjectName.put("C", country);
    }

    @Basic
    @Column(name = "city")
    public String getCity() {
        return subjectName.get("L");
    }
    public void setCity(String city) {
        subjectName.put("L", city);
    }

    @Basic
    @Column(name = "company")
    public String getCompany() {
        return subjectName.get("O");
    }
    public void setCompany(String company) {
        subjectName.put("O", company);
    }

    @Basic
    @Column(name = "department")
    public String getDepartment() {
        return subjectName.get("OU");
    }
    public void setDepartment(String department) {
        subjectName.put("OU", department);
    }

    @Basic
    @Column(name = "email")
    public String getEmail() {
        return subjectName.get("E");
    }
    public void setEmail(String email) {
        subjectName.put("E", email);
    }

    @JsonIgnore
    @Basic
    @Column(name = "cert_data")
    public byte[] getCertData() {
        return certData;
    }
    public void setCertData(byte[] certData) {
        this.certData = certData;
    }

    @JsonIgnore
    @Basic
    @Column(name = "private_key")
    public byte[] getPrivateKey() {
        return privateKey;
    }
    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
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
    @Column(name = "valid_from")
    public Timestamp getValidFrom() {
        return validFrom;
    }
    public void setValidFrom(Timestamp validFrom) {
        this.validFrom = validFrom;
    }

    @Basic
    @Column(name = "expiry_date")
    public Timestamp getExpiryDate() {
        return expiryDate;
    }
    public void setExpiryDate(Timestamp expiryDate) {
        this.expiryDate = expiryDate;
    }

    @Basic
    @Column(name = "serial_number")
    public String getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Basic
    @Column(name = "key_id")
    public String getKeyId() {
        // The key_id column is backed by subjectKeyIdentifier, so the JPA property keyId and the
        // owner key identifier in the log are the same value.
        return subjectKeyIdentifier;
    }
    public void setKeyId(String subjectKeyIdentifier) {
        this.subjectKeyIdentifier = subjectKeyIdentifier;
    }

    @Basic
    @Column(name = "status")
    public int getStatus() {
        return status.toInt();
    }
    public void setStatus(int status) throws Exception {
        // fromCode throws for codes outside 0 to 3 before the assignment, so the old status is
        // kept.
        this.status = Status.fromCode(status);
    }

    @JsonIgnore
    @Transient
    public String getStatusAsString() throws Exception {
        return Status.toString(this.status);
    }

    @JsonIgnore
    @Transient
    public String getStatusUiStyle() throws Exception { return Status.getUiStyle(this.status); }

    @Basic
    @Column(name = "parent_cert_id")
    public Long getParentCertId() {
        return parentCertId;
    }
    public void setParentCertId(Long parentCertId) {
        this.parentCertId = parentCertId;
    }

    @Basic
    @Column(name = "level")
    public int getLevel() {
        return level;
    }
    public void setLevel(int level) {
            this.level = level;
    }

    @JsonIgnore
    @Transient
    public String getIssuerName() {  return issuerName; }
    public void setIssuerName(String cn) {
        issuerName = cn;
    }

    @JsonIgnore
    @Transient
    public String getIssuerKeyIdentifier() { return issuerKeyIdentifier; }
    public void setIssuerKeyIdentifier(String issuerKeyIdentifier) {
        this.issuerKeyIdentifier = issuerKeyIdentifier;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Certificate that = (Certificate) o;

        // Twelve values take part: id, certificate bytes, subject name, serial number, both key
        // identifiers, the three timestamps, private key bytes, status code and level;
        // parentCertId and issuerName do not.
        if (!Objects.equals(id, that.id)) return false;
        if (!Arrays.equals(certData, that.certData)) return false;
        if (!subjectName.equals(that.subjectName)) return false;
        if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null) return false;
        if (subjectKeyIdentifier != null ? !subjectKeyIdentifier.equals(that.subjectKeyIdentifier) : that.subjectKeyIdentifier != null)
            return false;
        if (issuerKeyIdentifier != null ? !issuerKeyIdentifier.equals(that.issuerKeyIdentifier) : that.issuerKeyIdentifier != null)
            return false;
        if (creationDate != null ? !creationDate.equals(that.creationDate) : that.creationDate != null)
            return false;
        if (validFrom != null ? !validFrom.equals(that.validFrom) : that.validFrom != null) return false;
        if (expiryDate != null ? !expiryDate.equals(that.expiryDate) : that.expiryDate != null) return false;
        if (!Arrays.equals(privateKey, that.privateKey)) return false;
        if (status.toInt() != that.status.toInt()) return false;
        if (level != that.level) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same twelve values as equals, with 0 for nulls and byte arrays hashed by
        // content, so equal certificates hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + subjectName.hashCode();
        result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
        result = 31 * result + (subjectKeyIdentifier != null ? subjectKeyIdentifier.hashCode() : 0);
        result = 31 * result + (issuerKeyIdentifier != null ? issuerKeyIdentifier.hashCode() : 0);
        result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
        result = 31 * result + (validFrom != null ? validFrom.hashCode() : 0);
        result = 31 * result + (expiryDate != null ? expiryDate.hashCode() : 0);
        result = 31 * result + (certData != null ? Arrays.hashCode(certData) : 0);
        result = 31 * result + (privateKey != null ? Arrays.hashCode(privateKey) : 0);
        result = 31 * result + status.toInt();
        result = 31 * result + level;
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Ascending creation time; both creationDate values must be non-null, and an argument that
        // is not a Certificate throws ClassCastException.
        Certificate other = (Certificate)o;
        if (creationDate.after(other.creationDate)) return 1;
        if (creationDate.before(other.creationDate)) return -1;
        return 0;
    }

    @JsonIgnore
    @Transient
    public String getSubjectName() {
        // Returns only the CN entry, read through the two-argument get, whereas getFullSubjectName
        // renders the whole map.
        return subjectName.get("CN", true);
    }

    @JsonIgnore
    @Transient
    public String getFullSubjectName() {
        return subjectName.toString();
    }

    /**
     * Параметры для журнала аудита
     */
    public String toLogString(int indent) {
        List<String> messages = new ArrayList<>();
        // The full subject comes first; the padded labels then line up the values, e.g. "S/N
        // : 1A2B".
        messages.add(getFullSubjectName());
        addParamForLog("S/N                 ", serialNumber, messages);
        addParamForLog("Ид. ключа владельца ", subjectKeyIdentifier, messages);
        addParamForLog("Ид. ключа издателя  ", issuerKeyIdentifier, messages);
        // validFrom and expiryDate must be non-null here, since toString is called on them before
        // the empty check.
        addParamForLog("Действует с         ", validFrom.toString(), messages);
        addParamForLog("Истекает            ", expiryDate.toString(), messages);
        // Resolves to the Long overload, which leaves out a null or zero parent id.
        addParamForLog("ID сертификата издателя ", parentCertId, messages);
        addParamForLog("Наименование издателя ", issuerName, messages);

        // With indent 4 the pattern is "%-4s%s\n": a space padded to four columns, the message,
        // then a newline.
        String formatString = String.format("%%-%ds%%s\n", indent);
        String s = "";
        for (String m : messages) {
            s += String.format(formatString, " ", m);
        }
        // Removes the trailing newline; the subject entry is always present, so s is never empty
        // at this point.
        if (!s.isEmpty())
            s = s.substring(0, s.lastIndexOf("\n"));
        return s;
    }

    @Override
    @Transient
    @JsonIgnore
    public String getAuditMessage() {
        StringBuilder sb = new StringBuilder("X509 Сертификат:\n");
        sb.append("    Субъект: ").append(getFullSubjectName()).append("\n");
        // Unlike toLogString, these lines are always printed, with a null value shown as the text
        // null.
        sb.append("    S/N: ").append(serialNumber).append("\n");
        sb.append("    Ид. ключа владельца: ").append(subjectKeyIdentifier).append("\n");
        sb.append("    Ид. ключа издателя: ").append(issuerKeyIdentifier).append("\n");
        sb.append("    Действует с: ").append(validFrom.toString()).append("\n");
        sb.append("    Истекает: ").append(expiryDate.toString()).append("\n");
        // Of the two optional lines, the parent id line keeps its newline and the issuer name line
        // does not, so the message ends with a newline whenever issuerName is null.
        if (parentCertId != null)
            sb.append("    ID сертификата издателя: ").append(parentCertId).append("\n");
        if (issuerName != null)
            sb.append("    Наименование издателя: ").append(issuerName);
        return sb.toString();
    }

    /**
     * Добавляет строковое значение параметра в массив для журнала аудита
     */
    protected void addParamForLog(String name, String value, List<String> arr) {
        // Skips null and empty strings, so an unset serial number adds no line.
        if ((value != null) && !value.isEmpty()) {
            arr.add(String.format("%s: %s", name, value));
        }
    }

    /**
     * Добавляет числовое значение параметра в массив для журнала аудита
     */
    protected void addParamForLog(String name, Long value, List<String> arr) {
        // Zero is skipped like null, e.g. a parentCertId of 0 adds no line; %d formats the Long
        // value.
        if ((value != null) && (value != 0)) {
            arr.add(String.format("%s: %d", name, value));
        }
    }
}
