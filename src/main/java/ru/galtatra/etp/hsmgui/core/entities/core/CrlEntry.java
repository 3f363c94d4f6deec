/*
 * JPA entity for one revoked serial number, mapped by property access because the mapping
 * annotations sit on the getters. The row links to the certificate through certId and to the
 * issued CRL through crlId, while title is kept only in memory. As an AuditMessage it renders
 * itself in two ways: toLogString gives the serial and reason, and getAuditMessage also adds the
 * date and comment when they are present.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.galtatra.etp.hsmgui.core.log.AuditMessage;

/**
 * Запись списка отзыва: отзываемый сертификат. Пока crlId не задан, отзыв ожидает выпуска CRL.
 */
@Entity
@Table(name = "crl_entry")
public class CrlEntry implements AuditMessage {

    /**
     * Null until the entity is inserted, when the database identity column assigns it.
     */
    private Long id;
    private Long certId;
    private Long crlId;
    private String serialNumber;
    private Timestamp revocationDate;
    private int reason;
    private String comment;
    private String title;

    public CrlEntry() {
    }

    /**
     * Sets only the serial; reason stays 0 and every other field stays null until it is set.
     */
    public CrlEntry(String serialNumber) {
        this.serialNumber = serialNumber;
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
    @Column(name = "cert_id")
    public Long getCertId() {
        return certId;
    }
    public void setCertId(Long certId) {
        this.certId = certId;
    }

    @Basic
    @Column(name = "crl_id")
    public Long getCrlId() {
        return crlId;
    }
    public void setCrlId(Long crlId) {
        this.crlId = crlId;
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
    @Column(name = "revocation_date")
    public Timestamp getRevocationDate() {
        return revocationDate;
    }
    public void setRevocationDate(Timestamp revocationDate) {
        this.revocationDate = revocationDate;
    }

    /**
     * Код причины отзыва (RFC 5280)
     */
    @Basic
    @Column(name = "reason")
    public int getReason() {
        return reason;
    }
    public void setReason(int reason) {
        this.reason = reason;
    }

    @Basic
    @Column(name = "comment")
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Transient, so this value is neither written to nor read from crl_entry.
     */
    @Transient
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Параметры для журнала аудита
     */
    public String toLogString(int indent) {
        // The indent argument is not used; serial AB12 with reason 1 gives "S/N: AB12, причина:
        // 1".
        return String.format("S/N: %s, причина: %d", serialNumber, reason);
    }

    /**
     * Transient and JsonIgnore keep this derived text out of the table and out of JSON output.
     */
    @Override
    @Transient
    @JsonIgnore
    public String getAuditMessage() {
        StringBuilder sb = new StringBuilder("S/N: ").append(serialNumber);
        // A null revocation date is skipped rather than printed as null.
        if (revocationDate != null)
            sb.append(", дата отзыва: ").append(revocationDate);
        sb.append(", причина: ").append(reason);
        // A comment is added only when it is non-null and non-empty. With serial AB12, reason 0
        // and no date or comment, the result is "S/N: AB12, причина: 0".
        if (comment != null && !comment.isEmpty())
            sb.append(", комментарий: ").append(comment);
        return sb.toString();
    }
}
