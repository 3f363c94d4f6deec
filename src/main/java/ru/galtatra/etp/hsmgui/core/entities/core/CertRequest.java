/*
 * Persists a certificate request whose subject name is held in one CertificateSubjectName map
 * rather than in separate fields. The JPA annotations sit on the getters, so the cn, country,
 * city, company, department and email columns are read and written through accessors over the map
 * keys CN, C, L, O, OU and E. The status is stored as an integer code and mapped back to the
 * Status enum on load; the enum also gives a display label and a CSS background style. toLogString
 * and getAuditMessage render the subject and the owner key identifier for the audit log.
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
@Table(name = "cert_request")
public class CertRequest implements Comparable, AuditMessage {

    /**
     * Возможные значения статуса запроса на сертификат
     */
    public enum Status {
        /**
         * These codes are what the status column stores, so fromCode must gain a case whenever a
         * constant is added.
         */
        JustCreated(0),
        CertificateIssued(1);

        private int code;

        Status(int code) {
            this.code = code;
        }

        public int toInt() {
            return this.code;
        }

        /**
         * Every current constant has a case, so the default branch is reached only by a constant
         * added without one; a null argument makes the switch throw NullPointerException.
         */
        public static String toString(Status status) throws Exception {
            switch (status) {
                case JustCreated:
                    return "Новый";
                case CertificateIssued:
                    return "Сертификат получен";
                default:
                    throw new Exception("Invalid certificate request status provided");
            }
        }

        public static String getUiStyle(Status status) throws Exception {
            switch (status) {
                case JustCreated:
                    return "background-color: #ffff99";
                case CertificateIssued:
                    return "background-color: #99ff99";
                default:
                    throw new Exception("Invalid certificate status provided");
            }
        }

        /**
         * Inverse of toInt, used by setStatus: 0 gives JustCreated, 1 gives CertificateIssued, and
         * any other code, e.g. 2, throws.
         */
        public static Status fromCode(int code) throws Exception {
            switch (code) {
                case 0:
                    return Status.JustCreated;
                case 1:
                    return Status.CertificateIssued;
                default:
                    throw new Exception("Invalid certificate request status provided");
            }
        }
    }

    private Long id;
    private Timestamp creationDate;
    private CertificateSubjectName subjectName;
    private String keyId;
    private Status status = Status.JustCreated;
    private byte[] requestData;
    private byte[] privateKey;
    private Long parentCertId;



    /**
     * Конструктор
     * @param certParams - Параметры сертификата
     */
    public CertRequest(CertParams certParams) {
        // Copies the subject name from the parameters into a new map and stamps the current time
        // as the creation date that compareTo orders by.
        subjectName = new CertificateSubjectName(certParams.certSubjectName());
        status = Status.JustCreated;
        creationDate = new Timestamp((new Date()).getTime());
    }

    /**
     * Конструктор
     */
    public  CertRequest() {
        // Used when the entity is loaded: the empty map is then filled through setCn, setCountry
        // and the other subject setters, and creationDate stays null until setCreationDate is
        // called.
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

    @Basic
    @Column(name = "key_id")
    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }

    @Basic
    @Column(name = "status")
    public int getStatus() {
        // Persisted as the integer code, e.g. CertificateIssued is written as 1.
        return status.toInt();
    }
    public void setStatus(int status) throws Exception {
        // fromCode throws before the assignment, so an unknown code leaves the previous status in
        // place.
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

    @JsonIgnore
    @Basic
    @Column(name = "request_data")
    public byte[] getRequestData() {
        return requestData;
    }
    public void setRequestData(byte[] requestData) {
        this.requestData = requestData;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CertRequest that = (CertRequest) o;

        // Equality covers id, request bytes by content, subject name, creation date, private key
        // bytes by content and status code; keyId and parentCertId take no part.
        if (!Objects.equals(id, that.id)) return false;
        if (!Arrays.equals(requestData, that.requestData)) return false;
        if (!subjectName.equals(that.subjectName)) return false;
        if (creationDate != null ? !creationDate.equals(that.creationDate) : that.creationDate != null)
            return false;
        if (!Arrays.equals(privateKey, that.privateKey)) return false;
        if (status.toInt() != that.status.toInt()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same six values as equals, using 0 for nulls, so equal requests hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + subjectName.hashCode();
        result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
        result = 31 * result + (requestData != null ? Arrays.hashCode(requestData) : 0);
        result = 31 * result + (privateKey != null ? Arrays.hashCode(privateKey) : 0);
        result = 31 * result + status.toInt();
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by ascending creation time; both creationDate values must be non-null, and an
        // argument that is not a CertRequest throws ClassCastException.
        CertRequest other = (CertRequest)o;
        if (creationDate.after(other.creationDate)) return 1;
        if (creationDate.before(other.creationDate)) return -1;
        return 0;
    }

    @Basic
    @Column(name = "parent_cert_id")
    public Long getParentCertId() {
        return parentCertId;
    }
    public void setParentCertId(Long parentCertId) {
        this.parentCertId = parentCertId;
    }

    /**
     * Параметры для журнала аудита
     */
    public String toLogString(int indent) {
        List<String> messages = new ArrayList<>();
        messages.add(subjectName.toString());
        // The subject entry is always added; the owner key identifier is added only when it is
        // non-empty.
        addParamForLog("Ид. ключа владельца ", keyId, messages);

        // For indent 4 this builds the pattern "%-4s%s\n", so each message is preceded by a space
        // padded to four columns and followed by a newline.
        String formatString = String.format("%%-%ds%%s\n", indent);
        String s = "";
        for (String m : messages) {
            s += String.format(formatString, " ", m);
        }
        // Drops the final newline; the subject entry is always present, so in practice s is never
        // empty here.
        if (!s.isEmpty())
            s = s.substring(0, s.lastIndexOf("\n"));
        return s;
    }

    @Override
    @Transient
    @JsonIgnore
    public String getAuditMessage() {
        // Unlike toLogString, the key identifier line is always printed, showing the text null
        // when keyId is unset.
        StringBuilder sb = new StringBuilder("X509 запрос на сертификат:\n");
        sb.append("    Субъект: ").append(subjectName.toString()).append("\n");
        sb.append("    Ид. ключа владельца: ").append(keyId);
        return sb.toString();
    }

    /**
     * Добавляет строковое значение параметра в массив для журнала аудита
     */
    protected void addParamForLog(String name, String value, List<String> arr) {
        if ((value != null) && !value.isEmpty()) {
            arr.add(String.format("%s: %s", name, value));
        }
    }

}
