/*
 * Gathers the parameters for issuing a certificate: subject attributes, the two validity bounds,
 * the CA flag and path length, key usage bits, key algorithm and length, and CRL distribution
 * point strings. The subject attributes live in one CertificateSubjectName map under short keys
 * (CN, OU, O, L, C, E). Getter and setter pairs expose them, so Jackson sees them as flat
 * properties while the map itself is ignored. Every constructor chains to the no-arg one, which
 * creates the empty name and the empty point list, so neither is ever null after construction.
 * getCrlFileName turns the first distribution point, or else the CN, into a file name.
 */
package ru.galtatra.etp.hsmgui.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;

public class CertParams {

    /**
     * Kept out of JSON because its content already travels through getCn, getCountry and the other
     * accessors.
     */
    @JsonIgnore
    private CertificateSubjectName subjectName;
    private long dateFrom;
    private long dateTo;
    private boolean isCa;
    /**
     * Stays null unless a constructor or the setter supplies it.
     */
    private BigInteger pathLength;
    private int keyUsage;
    private String keyAlgorithm;
    private int keyLength;
    /**
     * An ordered list that accepts duplicates; only its first entry is used by getCrlFileName.
     */
    private Collection<String> crlDistributionPoints;

    public CertParams() {
        subjectName = new CertificateSubjectName();
        this.crlDistributionPoints = new ArrayList<>();
    }

    /**
     * Copies the given name, so later puts on this object never change the caller's instance.
     */
    public CertParams(CertificateSubjectName x509Name) {
        this();
        subjectName = new CertificateSubjectName(x509Name);
    }

    public CertParams(long from, long to) {
        this();

        dateFrom = from;
        dateTo = to;
    }

    /**
     * Null or empty strings are skipped, so no key is added for them; the getters still return ""
     * for those attributes.
     */
    public CertParams(
            String cn,
            String country,
            String city,
            String company,
            String department,
            String email,
            long dateFrom,
            long dateTo,
            boolean isCa,
            BigInteger pathLength,
            int keyUsage,
            String keyAlgorithm,
            int keyLength
    ) {
        // The fresh empty name passed here is copied again by the target constructor; the
        // attributes are then put into that copy.
        this(new CertificateSubjectName(), dateFrom, dateTo, isCa, pathLength, keyUsage, keyAlgorithm, keyLength);

        if (cn != null && !cn.isEmpty()) {
            subjectName.put("CN", cn);
        }
        if (department != null && !department.isEmpty()) {
            subjectName.put("OU", department);
        }
        if (company != null && !company.isEmpty()) {
            subjectName.put("O", company);
        }
        if (city != null && !city.isEmpty()) {
            subjectName.put("L", city);
        }
        if (country != null && !country.isEmpty()) {
            subjectName.put("C", country);
        }
        if (email != null && !email.isEmpty()) {
            subjectName.put("E", email);
        }
    }

    public CertParams(
            CertificateSubjectName x509Name,
            long dateFrom,
            long dateTo,
            boolean isCa,
            BigInteger pathLength,
            int keyUsage,
            String keyAlgorithm,
            int keyLength
    ) {
        this();

        subjectName = new CertificateSubjectName(x509Name);

        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.isCa = isCa;
        this.pathLength = pathLength;
        this.keyUsage = keyUsage;
        this.keyAlgorithm = keyAlgorithm;
        this.keyLength = keyLength;
    }

    /**
     * Returns the live name object, not a copy, so changes made through it change these params.
     */
    @JsonIgnore
    public CertificateSubjectName certSubjectName() {
        return subjectName;
    }

    /**
     * Returns "" when CN was never set, because the one-argument get defaults to the empty string.
     */
    public String getCn() {
        return subjectName.get("CN");
    }

    /**
     * Unlike the long constructor, this puts null or empty values as given; a stored null makes
     * getCn return null, because the key then exists.
     */
    public void setCn(String cn) {
        subjectName.put("CN", cn);
    }

    public String getCountry() {
        return subjectName.get("C");
    }

    public void setCountry(String country) {
        subjectName.put("C", country);
    }

    public String getCity() {
        return subjectName.get("L");
    }

    public void setCity(String city) {
        subjectName.put("L", city);
    }

    public String getCompany() {
        return subjectName.get("O");
    }

    public void setCompany(String company) {
        subjectName.put("O", company);
    }

    public String getDepartment() {
        return subjectName.get("OU");
    }

    public void setDepartment(String department) {
        subjectName.put("OU", department);
    }

    public String getEmail() {
        return subjectName.get("E");
    }

    public void setEmail(String email) {
        subjectName.put("E", email);
    }

    public long getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(long dateFrom) {
        this.dateFrom = dateFrom;
    }

    public long getDateTo() {
        return dateTo;
    }

    public void setDateTo(long dateTo) {
        this.dateTo = dateTo;
    }

    /**
     * Named getIsCa so that Jackson reports the property as isCa.
     */
    public boolean getIsCa() {
        return isCa;
    }

    public void setIsCa(boolean isCa) {
        this.isCa = isCa;
    }

    public BigInteger getPathLength() {
        return pathLength;
    }

    public void setPathLength(BigInteger pathLength) {
        this.pathLength = pathLength;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public void setKeyAlgorithm(String keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }


    //============================ CDP section =========================================

    public Collection<String> getCrlDistributionPoints() {
        // Returns the live list, so callers can add to it directly.
        return crlDistributionPoints;
    }

    public void addCrlDistributionPoint(String point) {
        crlDistributionPoints.add(point);
    }

    /**
     * Ignored by JSON because it is derived, not stored.
     */
    @JsonIgnore
    public String getCrlFileName() {
        // With no distribution points the CN is used, or "" if CN is absent.
        String fileName = subjectName.get("CN");
        if (crlDistributionPoints.size() > 0) {
            String pointName = crlDistributionPoints.iterator().next();
            int pos = pointName.lastIndexOf("/");
            if (pos >= 0 && pointName.length() > pos + 1) {
                fileName= pointName.substring(pos + 1);
            } else {
                fileName = pointName;
            }
        }
        // Only %20 is decoded; other percent escapes stay as they are. With the example above this
        // gives "My CA.crl".
        return fileName.replaceAll("%20", " ");
    }

}
