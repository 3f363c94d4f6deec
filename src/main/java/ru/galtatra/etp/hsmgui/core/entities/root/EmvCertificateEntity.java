/*
 * JPA entity for one EMV certificate row, mapped through annotated getters. A root row holds a
 * payment system CA key with its RID and index. A dependent row points to its signing certificate
 * through parentCert and holds the issuer id. Key material and the certificate are binary columns
 * kept out of JSON, while identifiers, dates, length and exponent are serialized.
 */
package ru.galtatra.etp.hsmgui.core.entities.root;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * EMV сертификат: ключ центра сертификации платежной системы (корневой)
 * или сертификат открытого ключа эмитента (подчиненный), EMV Book 2
 */
@Entity
@Table(name = "emv_certificate")
public class EmvCertificateEntity {

    /**
     * Тип сертификата; в БД хранится порядковый номер
     */
    public enum CertificateType {
        /**
         * Stored as the ordinal, so ROOT is 0 and DEPENDENT is 1; reordering or inserting
         * constants changes the meaning of rows already stored.
         */
        ROOT,
        DEPENDENT
    }

    /**
     * Assigned by the database identity column on insert.
     */
    private Long id;
    private CertificateType type;
    /**
     * Integer rather than int, so the column may be null.
     */
    private Integer serialNumber;
    /**
     * A self-reference to another row of the same table. JsonIgnore stops JSON output from
     * recursing up the parent chain.
     */
    private EmvCertificateEntity parentCert;
    private String keyId;
    private String rid;
    private String caIndex;
    /**
     * Kept as text; this class neither parses nor validates it.
     */
    private String expiryDate;
    private String issuerId;
    /**
     * A 1024-bit key has a 128-byte modulus, so keyLength / 8 gives the modulus size in bytes.
     */
    private int keyLength;
    private int exponent;
    /**
     * Raw modulus bytes, kept out of JSON; its length in bits is recorded separately in keyLength.
     */
    private byte[] modulus;
    /**
     * Private key bytes; JsonIgnore keeps them out of any JSON produced from this entity.
     */
    private byte[] privateKey;
    /**
     * Signed certificate bytes, also excluded from JSON.
     */
    private byte[] certificate;
    private byte[] remainder;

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
    @Column(name = "type")
    public CertificateType getType() {
        return type;
    }
    public void setType(CertificateType type) {
        this.type = type;
    }

    @Basic
    @Column(name = "serial_number")
    public Integer getSerialNumber() {
        return serialNumber;
    }
    public void setSerialNumber(Integer serialNumber) {
        this.serialNumber = serialNumber;
    }

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "parent_cert_id")
    public EmvCertificateEntity getParentCert() {
        return parentCert;
    }
    public void setParentCert(EmvCertificateEntity parentCert) {
        this.parentCert = parentCert;
    }

    /**
     * Корневой: контрольная сумма открытого ключа ЦС (SHA-1 от RID, индекса, модуля и экспоненты);
     * подчиненный: SHA-1 от модуля и экспоненты ключа эмитента
     */
    @Basic
    @Column(name = "key_id")
    public String getKeyId() {
        return keyId;
    }
    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    /**
     * RID платежной системы (hex, 5 байт)
     */
    @Basic
    @Column(name = "rid")
    public String getRid() {
        return rid;
    }
    public void setRid(String rid) {
        this.rid = rid;
    }

    /**
     * Индекс открытого ключа ЦС (hex, 1 байт)
     */
    @Basic
    @Column(name = "ca_index")
    public String getCaIndex() {
        return caIndex;
    }
    public void setCaIndex(String caIndex) {
        this.caIndex = caIndex;
    }

    /**
     * Срок действия, MMYY
     */
    @Basic
    @Column(name = "expiry_date")
    public String getExpiryDate() {
        return expiryDate;
    }
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Идентификатор эмитента: левые цифры PAN (от 3 до 8)
     */
    @Basic
    @Column(name = "issuer_id")
    public String getIssuerId() {
        return issuerId;
    }
    public void setIssuerId(String issuerId) {
        this.issuerId = issuerId;
    }

    /**
     * Длина модуля в битах
     */
    @Basic
    @Column(name = "key_length")
    public int getKeyLength() {
        return keyLength;
    }
    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    /**
     * Открытая экспонента: 3 или 65537
     */
    @Basic
    @Column(name = "exponent")
    public int getExponent() {
        return exponent;
    }
    public void setExponent(int exponent) {
        this.exponent = exponent;
    }

    @JsonIgnore
    @Basic
    @Column(name = "modulus")
    public byte[] getModulus() {
        return modulus;
    }
    public void setModulus(byte[] modulus) {
        this.modulus = modulus;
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

    @JsonIgnore
    @Basic
    @Column(name = "certificate")
    public byte[] getCertificate() {
        return certificate;
    }
    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    /**
     * Остаток модуля эмитента, не вошедший в сертификат
     */
    @JsonIgnore
    @Basic
    @Column(name = "remainder")
    public byte[] getRemainder() {
        return remainder;
    }
    public void setRemainder(byte[] remainder) {
        this.remainder = remainder;
    }
}
